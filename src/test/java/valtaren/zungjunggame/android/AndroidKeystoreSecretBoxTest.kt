package valtaren.zungjunggame.android

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import valtaren.zungjunggame.state.SecretBox

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreSecretBoxTest {

    /**
     * Robolectric has no AndroidKeyStore provider, so this takes the box's error path: seal and
     * open answer null, which DefaultStateStore reads as a failed seal and an unreadable entry.
     */
    @Test
    fun withoutTheKeystoreSealAndOpenAnswerNull() {
        val box: SecretBox = AndroidKeystoreSecretBox.create()
        // Both directions are checked. Sealing and opening arbitrary bytes each answer null rather
        // than throw when no key store is present.
        assertNull(box.seal("refresh-token".toByteArray()))
        assertNull(box.open(ByteArray(40)))
    }
}
