chain town.s
addUnit hero.unit 0 9 8
selectUnit 0
startFadeText "很久以前……|少年离开家乡，|踏上了寻师学艺的旅程。"
restoreState
