setProgress 0
chain field.s
placeHero 2 8
setProgress 100
restoreState
