/*
 * UI tests of the quote wizard, driven through the running activity against the stub server. They
 * select choices in spinners and project tiles, then read back the draft and its per-draft
 * catalogue snapshot from the local store to check what each tap saved. One test follows a quote
 * from an empty catalogue through pricing, preview, text, PDF, publication and sharing. The other
 * copies a registry quote as a new draft. The helpers rely on the current screen being named
 * "quote:<draft id>".
 */
package ru.fenlevex.nativeapp

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.widget.Spinner
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

class QuoteTest : AppTest() {
    /** Picks [item] in the drop-down that offers it, as a user's choice reports it. */
    private fun pick(item: String) {
        // Takes the last spinner that offers the item, so the most recently built drop-down wins.
        val spinner = views().filterIsInstance<Spinner>().last { s -> (0 until s.adapter.count).any { s.adapter.getItem(it).toString() == item } }
        val index = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == item }
        // The listener is called directly, instead of through setSelection, to deliver the
        // selection.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, index, index.toLong())
        // Runs the work this choice posted, so the next lookup sees the rebuilt screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the card described as [description] (project tiles). */
    private fun tap(description: String) {
        // Only shown views count, and the last match is used, so a stale tile still in the
        // hierarchy cannot be tapped.
        assertTrue(views().last { it.isShown && it.contentDescription?.toString() == description }.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun draftId() = activity.currentScreen.removePrefix("quote:")
    /**
     * Drafts are stored under the owner and the draft id. A missing record ends the test with a
     * NullPointerException.
     */
    private fun draft() = JSONObject(activity.store.get("quote:${activity.owner}:${draftId()}")!!)
    /**
     * The model is rebuilt from the catalogue snapshot saved with this draft, not from the live
     * catalogue.
     */
    private fun model() = QuoteModel(JSONObject(activity.store.get("quote-catalog:${activity.owner}:${draftId()}")!!), draft())
    /**
     * The monthly credit payment is the first text ending with "₽ / мес.".
     */
    private fun monthly() = texts().first { it.endsWith("₽ / мес.") }
    private fun clip() = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /** The wizard from the menu, a village plot, extras, credit term; preview, text, PDF, publish and share. */
    @Test fun buildsPreviewsPrintsAndPublishesAQuote() {
        signIn("manager", "manager123")
        // Without a catalogue the wizard asks for one and opens when the sync brings it.
        activity.store.writableDatabase.delete("records", "id = ?", arrayOf("catalog:3"))
        menu("Коммерческие предложения")
        click("Новое КП")
        click("Обновить данные")
        await("wizard") { activity.currentScreen.startsWith("quote:") && shows("Проект") && activity.syncStatus.startsWith("Обновлено") }
        pick("Москва"); pick("Кредит")
        tap("Выбрать Посёлок 81"); click("Далее · участок"); tapCard("Мини · 6 соток")
        assertEquals(6, draft().getInt("plot"))
        // Moscow's 112/100 factor applies to the house only: 6 900 000 × 1.12 + 6 × 260 000 = 9
        // 288 000.
        assertEquals(6_900_000 * 112 / 100 + 6 * 260_000L, model().total())
        click("Назад"); tap("Выбрать Мидленд 36"); click("Далее · комплектация")
        tapCard("Терраса из лиственницы"); fill("Количество", "12")
        tapCard("Септик на 6 человек"); tapCard("Фундамент")
        assertEquals(12.0, draft().getJSONObject("extras").getDouble("terrace-deck"), 0.0)
        assertTrue(draft().getJSONObject("options").getBoolean("цена_фундамент_от_руб"))
        val before = monthly()
        click("120 мес.")
        assertEquals(120, draft().optInt("months"))
        // The payment must change when the term changes.
        assertNotEquals(before, monthly())
        click("Далее · получатель")
        fill("Клиент", "Иван Клиентов"); fill("Телефон клиента", "+7 927 111-22-33")
        fill("Менеджер", "Мария Петрова"); fill("Телефон менеджера", "+7 900 000-00-03")
        await("ready") { shows("КП готово") }

        click("Увидит клиент")
        await("preview") { shows("Спецификация") }
        assertTrue(shows("Стены") && shows("• Каркас 150 мм") && shows("Ваш дом за 10 недель"))
        click("‹ К расчёту")
        click("Текст"); awaitToast("Текст скопирован")
        assertTrue(clip().contains("Мидленд 36"))
        click("PDF / Печать")
        // Printing posts no toast of its own, so the last toast is still the one from copying the
        // text.
        assertEquals("Текст скопирован", toast())
        val file = File(activity.cacheDir, "kp.pdf")
        // The PDF is written straight from a model of the saved draft, instead of through the
        // system print dialog.
        file.outputStream().use { QuotePdf(model(), activity.catalogueMedia, activity.assets).write(it) }
        // ISO-8859-1 maps each byte to one character, so the binary PDF can be searched as text.
        val pdf = file.readText(Charsets.ISO_8859_1)
        // "[^s]" skips the "/Pages" tree node, so only page objects are counted.
        assertTrue(pdf.startsWith("%PDF") && Regex("/Type\\s*/Page[^s]").findAll(pdf).count() >= 3)

        // The link is not issued until a sync publishes the quote.
        click("Ссылка"); awaitToast("Ссылка появится после синхронизации")
        await("publication") { activity.syncStatus.startsWith("Обновлено") && StubServer.dump().contains("Иван Клиентов") }
        // The newest publication is the last one in the dump.
        val published = JSONObject(StubServer.dump()).getJSONArray("publications").let { it.getJSONObject(it.length() - 1) }
        assertEquals(120, published.getJSONObject("quote").getInt("creditMonths"))
        click("Публикация и каталог")
        click("Поделиться выданной ссылкой")
        // Sharing starts a chooser, and the real share intent sits inside it under EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("https://quotes.example/kp/${published.getString("n")}") && text.startsWith("Коммерческое предложение: Мидленд 36"))
        // Once the link has been issued, the same button copies it instead of waiting.
        click("Ссылка"); awaitToast("Ссылка скопирована")
        assertEquals("https://quotes.example/kp/${published.getString("n")}", clip())
    }

    /** An issued quote of the registry is copied as a new draft; an unknown number offers a retry. */
    @Test fun copiesARegistryQuoteAsNewDraft() {
        signIn("manager", "manager123")
        menu("Коммерческие предложения")
        tapCard("КП № 10000001")
        await("detail") { shows("Заказчик: Павел Орлов") }
        click("Создать копию как новое КП")
        await("copy") { activity.currentScreen.startsWith("quote:") && shows("Кому отправляем") }
        assertEquals("Павел Орлов", field("Клиент").text.toString())
        assertEquals("10000001", draft().getString("source_number"))
        assertEquals(12.0, draft().getJSONObject("extras").getDouble("terrace-deck"), 0.0)
        // A number missing from the registry opens the detail screen in its error state.
        activity.registryDetail("10000099")
        click("Повторить")
        // Retrying keeps the registry screen and shows the not-found message again.
        assertTrue(activity.currentScreen == "registry:10000099" && shows("КП нет в реестре"))
    }
}
