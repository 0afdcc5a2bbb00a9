/*
 * Enumerates the five statistic categories as plain constants with no extra data.
 */
package com.telnotro.app.statistics

enum class StatCategory { COMMISSION, NEW_USERS, TOP_BUNDLES, TOTAL_SALES, AIRTIME_USED }
