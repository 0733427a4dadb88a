rem 脚本变量只在这里声明
var ending
var chest
setDialogFont item.dat
setEquipData equip.dat
saveName hero.act
setSaveName title.mid
showTitleImage splash.png 1000
setIntro title.png titlebg.png
