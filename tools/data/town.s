loadMap town.map tiles.png
setDialog battle.map
setSaveName town.mid
addNpc guard.act 9 3
addUnit shop.unit 2 3 4
setUnitLabel 2 shop.s
addUnit master.unit 3 13 4
setUnitLabel 3 master.s
addUnit villager.unit 4 6 13
setUnitLabel 4 villager.s
setUnitActive 4
addUnit guard.unit 5 16 16
setUnitLabel 5 guard.s
setUnitDirection 5 L
