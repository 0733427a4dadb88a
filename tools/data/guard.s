showDialog 5 "想比试比试？来吧！"
encounterNpc 9 guardend.s
