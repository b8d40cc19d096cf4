/*
 * Prices a house from a row of string fields and a rate table, then turns a price into loan terms
 * and a monthly repayment schedule. Row values go through number, which treats blanks and several
 * "no" markers as missing, and a rate is picked by building type plus the normalized package
 * label. Schema 1 prices by the larger of base price and area times rate; schema 2 prices each
 * floor separately and returns a message instead of a total when input is incomplete. credit
 * produces the Credit that schedule consumes.
 */
package ru.fenlevex.nativeapp

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow

object QuoteCalculator {
    data class Rate(val type: String, val pack: String, val cash: Double, val bank: Double, val mortgage: Double, val foundation: Boolean, val cash2: Double = 0.0, val bank2: Double = 0.0, val mortgage2: Double = 0.0)
    data class Term(val months: Int, val annualRate: Double, val minLoan: Long, val maxLoan: Long, val minDownPct: Double, val maxDownPct: Double)
    data class House(val total: Long? = null, val error: String = "")
    data class Credit(val down: Long, val minimum: Long, val maximum: Long, val netLoan: Long, val commission: Long, val body: Long, val monthly: Long, val term: Term, val errors: List<String>)
    data class Payment(val month: Int, val payment: Long, val interest: Long, val principal: Long, val balance: Long)

    const val FLOOR1 = "площадь_дома_м2 1-й этаж"
    const val FLOOR2 = "площадь_дома_м2 2-й этаж"

    fun isCreditPayment(payment: String): Boolean = payment == "credit"

    fun number(v: String?): Double? {
        val s = (v ?: "").trim()
        // The check is on the trimmed, lowercased value, so "Нет" or "N/A" also count as missing;
        // a parse giving infinity or NaN also becomes null.
        if (setOf("", "нет", "false", "-", "n/a").contains(s.lowercase())) return null
        return s.replace("\\s".toRegex(), "").replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    // Округление половины вверх: floor(x + 0.5).
    fun rounded(v: Double): Long = floor(v + 0.5).toLong()

    /**
     * Order matters: the rough-finish test runs first, so a rough finishing level gives "Черновая"
     * even when the package says "Стандарт". An unrecognized package passes through trimmed.
     */
    fun packageLabel(row: Map<String, String>): String {
        var pack = (row["комплектация"] ?: "").trim()
        val finishing = (row["уровень_отделки"] ?: "").trim().lowercase()
        if (finishing == "черновая" || pack.startsWith("чернов", true)) return "Черновая"
        if (pack == "Стандарт" || finishing == "standard") return "Стандарт"
        if (pack == "Всё включено" || finishing == "all-inclusive") return "Всё включено"
        if (pack in setOf("Комфорт", "Каркас") || finishing == "чистовая") return "Комфорт"
        return pack
    }

    fun area(row: Map<String, String>): Double {
        // Once the first-floor column exists, the floors are summed and the other area columns are
        // ignored, even if both floors are blank (result 0).
        if (row.containsKey(FLOOR1)) return (number(row[FLOOR1]) ?: 0.0) + (number(row[FLOOR2]) ?: 0.0)
        number(row["площадь_дома_м2"])?.let { return it }
        val built = number(row["площадь_застройки_м2"]) ?: 0.0
        val terrace = number(row["площадь_террасы_м2"]) ?: 0.0
        // Терраса вычитается, только если она меньше площади застройки
        return if (built > terrace) built - terrace else built
    }

    fun footprint(row: Map<String, String>) = number(row["площадь_застройки_м2"]) ?: area(row)
    /**
     * Returns null when no rate matches, and callers then price with a rate of 0.0.
     */
    fun rate(row: Map<String, String>, rates: List<Rate>) = rates.firstOrNull { it.type == row["тип_строения"] && it.pack == packageLabel(row) }

    fun house(row: Map<String, String>, rates: List<Rate>, payment: String, city: Double): Long {
        val selected = rate(row, rates)
        // Any payment other than bank or mortgage uses the cash rate.
        val rateValue = when (payment) { "bank" -> selected?.bank; "mortgage" -> selected?.mortgage; else -> selected?.cash } ?: 0.0
        val areaValue = if (row["тип_строения"]?.trim() == "газоблок") footprint(row) else area(row)
        // The base price acts as a floor: 100 m² at 30000 gives 3,000,000, but a base price of
        // 3,500,000 wins.
        val base = maxOf(number(row["цена_базовая_руб"]) ?: 0.0, areaValue * rateValue)
        return rounded(base * (city.takeIf { it != 0.0 } ?: 1.0))
    }

    /**
     * Failures come back as House with a null total and a message in error.
     */
    fun calculation(row: Map<String, String>, rates: List<Rate>, payment: String, city: Double, schema: Int = 1): House {
        if (schema == 1) return House(house(row, rates, payment, city))
        if (schema != 2) return House(error = "Обновите приложение для нового прайса")
        if (!city.isFinite() || city <= 0) return House(error = "Не указан региональный коэффициент")
        if (row["тип_строения"] !in setOf("каркас", "модульный", "газоблок")) {
            val project = number(row["цена_базовая_руб"]) ?: 0.0
            if (project <= 0) return House(error = "Не указана цена проекта")
            return House(rounded(project * city))
        }
        val first = number(row[FLOOR1])
        val second = number(row[FLOOR2])
        if (first == null || first <= 0) return House(error = "Укажите площадь первого этажа")
        // Blank, "-" or "нет" mean no second floor, but any other unparsable text, including
        // "false" or "n/a", is reported as an error.
        if (second == null && (row[FLOOR2] ?: "").trim() !in setOf("", "-", "нет")) return House(error = "Проверьте площадь второго этажа")
        if (second == null && (number(row["этажность"]) ?: 1.0) >= 2.0) return House(error = "Укажите площадь второго этажа или 0, если его нет")
        if ((second ?: 0.0) < 0) return House(error = "Площадь второго этажа не может быть отрицательной")
        val selected = rate(row, rates)
        val firstRate = when (payment) { "bank" -> selected?.bank; "mortgage" -> selected?.mortgage; else -> selected?.cash } ?: 0.0
        val secondRate = when (payment) { "bank" -> selected?.bank2; "mortgage" -> selected?.mortgage2; else -> selected?.cash2 } ?: 0.0
        if (!firstRate.isFinite() || firstRate <= 0) return House(error = "Не указана ставка первого этажа")
        if ((second ?: 0.0) > 0 && (!secondRate.isFinite() || secondRate <= 0)) return House(error = "Не указана ставка второго этажа")
        // The second floor adds only when positive; 80 m² at 40000 plus 40 m² at 30000 gives
        // 4,400,000, and a city coefficient of 1.1 makes 4,840,000.
        val base = first * firstRate + if ((second ?: 0.0) > 0) second!! * secondRate else 0.0
        return House(rounded(base * city))
    }

    fun annuity(principal: Double, annualRate: Double, months: Int): Double {
        if (principal <= 0 || months <= 0) return 0.0
        val monthly = annualRate / 12
        // At zero interest the principal is split evenly.
        if (monthly == 0.0) return principal / months
        val factor = (1 + monthly).pow(months)
        return principal * monthly * factor / (factor - 1)
    }

    fun credit(price: Long, term: Term, commissionRate: Double, requestedDown: Double?): Credit {
        require(price > 0 && term.months > 0 && commissionRate >= 0)
        // netCap is the largest net loan whose rounded commission still fits in maxLoan. With
        // maxLoan 1,000,000 and rate 0.02, floor gives 980392, commission rounds to 19608, and the
        // sum is exactly 1,000,000. A maxLoan of 0 forces the minimum down payment up to the full
        // price.
        var netCap = if (term.maxLoan > 0) floor(term.maxLoan / (1 + commissionRate)).toLong() else 0L
        while (netCap > 0 && netCap + rounded(netCap * commissionRate) > term.maxLoan) netCap--
        val minimum = maxOf(rounded(price * term.minDownPct), maxOf(0L, price - netCap))
        val maximum = rounded(price * term.maxDownPct)
        // A null or non-finite request falls back to minimum; maximum is applied last, so it wins
        // when minimum exceeds it.
        val down = minOf(maximum, maxOf(minimum, requestedDown?.takeIf { it.isFinite() }?.let { rounded(it) } ?: minimum))
        val netLoan = maxOf(0L, price - down)
        val commission = rounded(netLoan * commissionRate)
        val body = netLoan + commission
        // Codes are collected rather than thrown, so the caller decides how to report a body
        // outside the loan limits.
        val errors = buildList {
            if (body < term.minLoan) add("minLoan")
            if (body > term.maxLoan) add("maxLoan")
        }
        return Credit(down, minimum, maximum, netLoan, commission, body, rounded(annuity(body.toDouble(), term.annualRate, term.months)), term, errors)
    }

    fun schedule(credit: Credit): List<Payment> {
        var balance = credit.body
        return (1..credit.term.months).map { month ->
            val interest = rounded(balance * credit.term.annualRate / 12)
            // The last month takes the whole remaining balance so rounding drift leaves nothing
            // owed; earlier months repay monthly minus interest, kept between 0 and the balance.
            val principal = if (month == credit.term.months) balance else minOf(balance, max(0L, credit.monthly - interest))
            val payment = if (month == credit.term.months) principal + interest else credit.monthly
            balance = max(0L, balance - principal)
            Payment(month, payment, interest, principal, balance)
        }
    }
}
