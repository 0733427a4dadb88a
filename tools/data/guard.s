showDialog 5 "想比试比试？来吧！"
fightEnemy 9 guardend.s
