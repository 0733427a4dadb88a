if chest=0
gainCopper 100
gainItem 2
gainEquip 2
set chest 1
else
showWaitMessage "箱子是空的。"
endif
