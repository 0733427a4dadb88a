showDialog 2 "欢迎光临！先看药品，再看兵器，最后可以把东西卖给我。"
showItemChoices [1,2,3]
showEquipChoices [1,3,4]
showSellMenu
showDialog 2 "欢迎再来！"
