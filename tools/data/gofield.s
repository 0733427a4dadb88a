setProgress 0
chain field.s
moveCursorUnit 2 8
setProgress 100
restoreState
