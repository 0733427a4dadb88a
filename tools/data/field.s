loadMap field.map tiles.png
setDialog battle.map
setSaveName field.mid
addNpc slime.act 10 1
addNpc wolf.act 11 2
setCopper 20
