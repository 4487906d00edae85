/*
 * Checks that MainActivity's layout holds every view id the screen uses. Each assertion is
 * labelled by the id's resource name.
 */
package com.brarerio.claudereader

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun theMainScreenOpensWithEveryViewOfItsLayout() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.session, R.id.refresh, R.id.crewSelect, R.id.pause, R.id.skip, R.id.mute,
                R.id.status, R.id.missedBox, R.id.missedText, R.id.catchUp, R.id.last3, R.id.skipMissed,
                R.id.sideViews, R.id.sideMore, R.id.sideMinimize, R.id.chat, R.id.chatEmpty,
                R.id.attachScroll, R.id.attachRow, R.id.attach, R.id.replyText, R.id.mic, R.id.send))
            assertNotNull(a.resources.getResourceEntryName(id), a.findViewById(id))
    }
}
