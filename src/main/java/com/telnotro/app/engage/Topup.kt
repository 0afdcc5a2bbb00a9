package com.telnotro.app.engage

/** A detected top-up: the amount (Ksh) and the top-up recipient's normalized phone (nullable). */
data class Topup(val amount: Int, val phone: String?)
