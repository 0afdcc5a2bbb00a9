/*
 * Lists the three time spans a chart can be filtered by.
 */
package com.telnotro.app.statistics

enum class ChartFilter { DAILY, WEEKLY, MONTHLY }
