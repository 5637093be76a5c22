package fi.selbenix.booklibraryui.position
