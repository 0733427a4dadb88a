playMusic title.mid
setIntro title.png titlebg.png
