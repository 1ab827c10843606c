/*
 * Drives the whole app through MainActivity under Robolectric. It seeds the database with one
 * trail point, launches the activity, taps each bottom tab and checks that each screen shows its
 * own text. The Stats and History checks wait up to 5 s because those screens fill in from the
 * database after launch; the other screens are checked at once.
 */
package com.mimevio.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mimevio.app.data.SifiDatabase
import com.mimevio.app.data.TrailPointEntity
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Clears the app's stored state before each run, so the seeded point is the only trail row and
     * the history table is empty.
     */
    @Before fun setUp() = resetAppState()

    @Test
    fun eachTabShowsItsScreenAndStatsCountTheRestoredTrail() {
        runBlocking {
            // Inserted before launch so the app restores it; this one point gives the Stats header
            // its count of 1.
            SifiDatabase.get(ApplicationProvider.getApplicationContext()).trailPointDao().insert(
                TrailPointEntity(sessionId = "s", lat = 14.6, lon = 121.0, rsrpDbm = -85, rsrqDb = -10, sinrDb = 9.0, rat = "LTE", plmn = "51503"),
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Idle").assertExists()
            compose.onNodeWithText("Live").performClick()
            compose.onNodeWithText("Not capturing").assertExists()
            compose.onNodeWithText("Stats").performClick()
            compose.waitUntil(5_000) {
                compose.onAllNodes(androidx.compose.ui.test.hasText("SIGNAL QUALITY (1 POINTS)")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Smart").assertExists()
            compose.onNodeWithText("History").performClick()
            compose.waitUntil(5_000) {
                // Only the trail table was seeded, so History reports 0 samples.
                compose.onAllNodes(androidx.compose.ui.test.hasText("Signal Quality — last 0 samples")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Speed").performClick()
            compose.onNodeWithText("Speed Check").assertExists()
        }
    }
}
