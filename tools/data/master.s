showDialog 3 "想学武艺吗？每一招都要用悟性来换。"
requireSkills 3 "你已经学会了我所有的武艺。" [1,2,3,4,5]
