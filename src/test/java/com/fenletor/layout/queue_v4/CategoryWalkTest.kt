/*
 * Calls CategoryInteractor.select with small hand-built category trees and records, through a stub
 * EnterListener, whether the walk ended at a leaf or stopped to offer a choice. The saveList
 * passed in is the path walked so far: a test seeds it or leaves it empty, then checks what select
 * added. Only the category callbacks are recorded; the pax and time-period callbacks stay empty
 * because none of these tests check them.
 */
package com.fenletor.layout.queue_v4

import com.fenletor.layout.queue_v4.category.CategoryInteractor
import com.fenletor.layout.queue_v4.client.ClientInteractor
import com.fenletor.model.Category
import com.fenletor.model.Label
import com.fenletor.model.TimePeriod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/**
 * CategoryInteractor.select: a tapped category is added to the path; one sub-category is taken
 * without asking, several open a new choice screen, and a leaf ends the walk with the whole path.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CategoryWalkTest {
    /**
     * leafPath holds the codes passed when the walk ends, and asked holds the offered codes with
     * their tag and title. Each stays null unless its callback ran, which the assertNull checks
     * rely on.
     */
    private class Recorder : ClientInteractor.EnterListener {
        var leafPath: List<String>? = null
        var asked: Triple<List<String>, String, Label>? = null
        override fun onEnter(pax: Int) {}
        override fun onTimePeriodSelected(timePeriod: TimePeriod) {}
        override fun onCategorySelected(selectedCategories: Array<Category>) {
            leafPath = selectedCategories.map { it.code }
        }
        override fun onSubCategorySelected(saveList: CopyOnWriteArrayList<Category>, subCategories: Array<Category>, tag: String, title: Label) {
            asked = Triple(subCategories.map { it.code }, tag, title)
        }
    }

    private fun label(text: String) = Label(text, text, text)
    /**
     * A category without subs is built with null sub-categories, the leaf form select is tested
     * against. Its title label is derived from its code.
     */
    private fun category(code: String, vararg subs: Category, selectionTitle: Label? = null) =
        Category(code, label(code), label("title $code"), if (subs.isEmpty()) null else arrayOf(*subs), selectionTitle)

    private val screenTitle = label("Choose a category")
    private val interactor = CategoryInteractor(QueueV4Fixture.config())

    @Test
    fun aLeafEndsTheWalkWithThePathFromTheRoot() {
        val recorder = Recorder()
        val saveList = CopyOnWriteArrayList(listOf(category("dine-in")))

        // saveList already holds dine-in, so tapping the leaf bar ends the walk with the path
        // dine-in, bar.
        interactor.select(category("bar"), recorder, saveList, screenTitle)

        assertEquals(listOf("dine-in", "bar"), recorder.leafPath)
        assertNull(recorder.asked)
    }

    @Test
    fun aSingleSubCategoryIsTakenWithoutAsking() {
        val recorder = Recorder()
        val saveList = CopyOnWriteArrayList<Category>()

        // Every level below take-away has exactly one sub-category, so select descends through
        // counter to window without asking.
        interactor.select(category("take-away", category("counter", category("window"))), recorder, saveList, screenTitle)

        assertEquals(listOf("take-away", "counter", "window"), recorder.leafPath)
        assertNull(recorder.asked)
    }

    @Test
    fun severalSubCategoriesOpenAChoiceTaggedWithTheParent() {
        val recorder = Recorder()
        val saveList = CopyOnWriteArrayList<Category>()
        val ownTitle = label("Choose a seat")

        // With two sub-categories, select stops and offers them tagged with the parent code. Only
        // the parent has been added to saveList at that point.
        interactor.select(category("dine-in", category("table"), category("bar"), selectionTitle = ownTitle), recorder, saveList, screenTitle)

        assertNull(recorder.leafPath)
        assertEquals(Triple(listOf("table", "bar"), "dine-in", ownTitle), recorder.asked)
        assertEquals(listOf("dine-in"), saveList.map { it.code })
    }

    @Test
    fun withoutItsOwnSelectionTitleTheScreenTitleIsKept() {
        val recorder = Recorder()

        interactor.select(category("dine-in", category("table"), category("bar")), recorder, CopyOnWriteArrayList(), screenTitle)

        // Identity, not equality: the screen title object itself is handed on when the category
        // has no selection title.
        assertTrue(recorder.asked!!.third === screenTitle)
    }
}
