loadMap field.map tiles.png
setBackdrop battle.map
playMusic field.mid
addEnemy slime.act 10 1
addEnemy wolf.act 11 2
setEncounterChance 20
