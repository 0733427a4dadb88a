rem 脚本变量只在这里声明
var ending
var chest
setItemData item.dat
setEquipData equip.dat
playerFile hero.act
playMusic title.mid
showSplash splash.png 1000
setIntro title.png titlebg.png
