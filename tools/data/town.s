loadMap town.map tiles.png
setBackdrop battle.map
playMusic town.mid
addEnemy guard.act 9 3
addUnit shop.unit 2 3 4
setTalkScript 2 shop.s
addUnit master.unit 3 13 4
setTalkScript 3 master.s
addUnit villager.unit 4 6 13
setTalkScript 4 villager.s
setUnitActive 4
addUnit guard.unit 5 16 16
setTalkScript 5 guard.s
setUnitDirection 5 L
