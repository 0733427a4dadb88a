if ending=0
showDialog 5 "好身手！我认输了。"
endif
if ending=1
showDialog 5 "回去再练练吧。"
endif
if ending=2
showDialog 5 "哼，逃得倒挺快。"
endif
