showDialog 4 "出了东边的城门就是野外，常有怪物出没。"
showDialog 4 "城南的守卫很厉害，小心点。"
