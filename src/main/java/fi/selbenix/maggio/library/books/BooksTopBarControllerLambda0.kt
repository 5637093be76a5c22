package fi.selbenix.maggio.library.books
