setProgress 0
chain town.s
moveCursorUnit 17 10
setProgress 100
restoreState
