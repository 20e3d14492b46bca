/*
 * Writes rows through the DAOs of AppDatabase on a background thread with offMain, imported as io.
 * It reads them back either through valueOf, which waits on a live query until its condition
 * holds, or with a direct DAO read inside io. Other rows may already be in the tables, so test ids
 * start with dbt- and results are filtered or searched by id. The tests check that an insert with
 * an existing key replaces the row, that delete and the finished updates change only the addressed
 * row, and that an unknown id reads back as null.
 */
package com.obvevik.changeapp

import com.obvevik.changeapp.TestSupport.offMain as io
import com.obvevik.changeapp.TestSupport.valueOf
import com.obvevik.changeapp.data.AppDatabase
import com.obvevik.changeapp.screens.Achievement.data.ScoreRankDetails
import com.obvevik.changeapp.screens.aboutme.data.ContractUser
import com.obvevik.changeapp.screens.module.course.data.ContractCourse
import com.obvevik.changeapp.screens.module.data.ModuleResponse
import com.obvevik.changeapp.screens.module.lesson.data.LessonResponse
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ChallengeState
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.ContractChallenge
import com.obvevik.changeapp.screens.module.lesson.processing.challenge.data.LessonProgress
import com.obvevik.changeapp.screens.module.questions.data.Answer
import com.obvevik.changeapp.screens.module.questions.data.Question
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rows the jobs write through the DAOs of AppDatabase.getDatabase come back as written. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * The same database instance the app gets from getDatabase.
     */
    private val db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

    /** The rows outlive this class in the test JVM, where repositories would show them: emptied as on a fresh install. */
    @After fun emptyTables() = io { db.clearAllTables() }

    /**
     * Fields in declaration order for comparison; index 8 is completed, which updateFinished sets.
     */
    private fun ContractChallenge.row() = listOf(uuid, title, subheadline, htmlContent, type, sortPosition, availableTime, points, completed, startedAt, deleted)

    @Test fun userAndChallengeComeBackAndAChallengeIsMarkedFinished() {
        val user = ContractUser(41, "Test", "Lea", "lea@example.org", false, "Fuchs", true, 40, 3, "avatar.png", false)
        // Two users, so deleting the second can later be told apart from the first.
        io { db.userDao().insert(user); db.userDao().insert(user.copy(id = 42)) }
        // Waiting for id 42 proves that both inserts from the block have landed before user 41 is
        // compared.
        assertEquals(user, valueOf(db.userDao().getAll(), "users") { l -> l.any { it.id == 42 } }.first { it.id == 41 })
        // Inserting id 41 again with another first name replaces the row rather than adding one.
        io { db.userDao().insert(user.copy(firstName = "Leo")); db.userDao().delete(42) }
        assertEquals(user.copy(firstName = "Leo"), valueOf(db.userDao().getOneById(41), "user 41 replaced") { it.firstName == "Leo" })
        // The filter keeps only ids above 40 and ignores lower ids that other rows may hold.
        assertEquals(listOf(41), valueOf(db.userDao().getAll(), "user 42 deleted") { l -> l.none { it.id == 42 } }.map { it.id }.filter { it > 40 })

        val open = ContractChallenge("dbt-cha-1", "Zuhören", "Nur zuhören", "<p>Hören</p>", "task", 2, 7, 20, false, "2024-05-01T08:00:00Z", false)
        val other = ContractChallenge("dbt-cha-2", "Loben", "Konkret", "<p>Lob</p>", "reflection", 1, 3, 25, false, "", false)
        // One io block, so the update runs only after both inserts.
        io { db.challengeDao().insert(open); db.challengeDao().insert(other); db.challengeDao().updateFinished("dbt-cha-1") }
        val rows = valueOf(db.challengeDao().getAll(), "challenges") { l -> l.count { it.uuid.startsWith("dbt-cha") } == 2 }
        // The first challenge's fields with completed set to true; the second challenge must come
        // back unchanged.
        assertEquals(open.row().toMutableList().also { it[8] = true }, rows.first { it.uuid == "dbt-cha-1" }.row())
        assertEquals(other.row(), valueOf(db.challengeDao().getOneById("dbt-cha-2"), "challenge 2").row())
    }

    @Test fun lessonModuleAndCourseComeBackAndALessonInputIsMarkedFinished() {
        val question = Question("q-1", "Was gehört dazu?", listOf(Answer("a-1", "Nachfragen", true, false)), "<p>Erklärung</p>", null, null)
        val lesson = LessonResponse("dbt-les-1", "Aktiv zuhören", null, "http://x/les.zip", "started", 1, 2, arrayListOf("cha-1", "cha-2"),
                "pro-1", false, arrayListOf("les-2"), false, "", arrayListOf(question))
        val untouched = lesson.copy(uuid = "dbt-les-2", questions = arrayListOf())
        // The update for the first lesson sets finishedInput and stores the given time as
        // finishedInputAt, as the next assertion expects.
        io { db.lessonDao().insert(lesson); db.lessonDao().insert(untouched); db.lessonDao().updateLessonFinished("dbt-les-1", "2024-05-01T07:45:00Z") }
        val lessons = valueOf(db.lessonDao().getAll(), "lessons") { l -> l.count { it.uuid.startsWith("dbt-les") } == 2 }
        assertEquals(lesson.copy(finishedInput = true, finishedInputAt = "2024-05-01T07:45:00Z"), lessons.first { it.uuid == "dbt-les-1" })
        // The lesson that was not updated equals what was inserted.
        assertEquals(untouched, lessons.first { it.uuid == "dbt-les-2" })

        val module = ModuleResponse("dbt-mod-1", "org-1", null, "Kommunikation", "open", 33, "33 %", arrayListOf("les-1", "les-2"), "m.png", false)
        io { db.moduleDao().insert(module) }
        assertEquals(module, valueOf(db.moduleDao().getAll(), "modules") { l -> l.any { it.uuid == "dbt-mod-1" } }.first { it.uuid == "dbt-mod-1" })

        val course = ContractCourse("dbt-course-a", "Grundkurs", "done", 100, "%", arrayListOf("les-1"), null, false, arrayListOf(question),
                2, "Zertifikat", "badge.png", "http://x/cert.pdf", true)
        // Same course with title, questions, certificate link and finished flag set to null.
        val later = course.copy(uuid = "dbt-course-b", title = null, questions = null, certificateDownloadUrl = null, isCourseFinished = null)
        io { db.courseDao().insert(course); db.courseDao().insert(later) }
        // The assertion expects the second course before the first, and its null questions back as
        // an empty list.
        assertEquals(listOf(later.copy(questions = arrayListOf()), course),
                valueOf(db.courseDao().getAll(), "courses") { l -> l.count { it.uuid.startsWith("dbt-course") } == 2 }.filter { it.uuid.startsWith("dbt-course") })
        assertEquals(course, valueOf(db.courseDao().getOneById("dbt-course-a"), "course a"))
    }

    @Test fun ranksAndLessonProgressComeBack() {
        io { db.ranksDao().insert(ScoreRankDetails("dbt-rank", "Einsteiger", 0, 99, listOf(25, 50, 75, 99))) }
        val rank = valueOf(db.ranksDao().getAll(), "ranks") { l -> l.any { it.uuid == "dbt-rank" } }.first { it.uuid == "dbt-rank" }
        // Compared field by field through the read values instead of comparing whole objects.
        assertEquals(listOf("Einsteiger", 0, 99, listOf(25, 50, 75, 99)), listOf(rank.title, rank.minPoints, rank.maxPoints, rank.levelMinPoints))

        val progress = LessonProgress("dbt-les-1", true, listOf(ChallengeState("cha-1", false), ChallengeState("cha-2", true)))
        val dao = db.lessonProgressDao()
        // io returns the block's last value, so the insert and the read happen in one background
        // step.
        assertEquals(progress, io { dao.insert(progress); dao.getOneById("dbt-les-1") })
        val done = listOf(ChallengeState("cha-1", true), ChallengeState("cha-2", true))
        // updateChals replaces the whole list of challenge states, here with both marked true.
        assertEquals(progress.copy(challState = done), io { dao.updateChals("dbt-les-1", done); dao.getOneById("dbt-les-1") })
        // An id never inserted reads back as null.
        assertNull(io { dao.getOneById("dbt-les-9") })
    }
}
