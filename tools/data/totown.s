setProgress 0
chain town.s
placeHero 17 10
setProgress 100
restoreState
