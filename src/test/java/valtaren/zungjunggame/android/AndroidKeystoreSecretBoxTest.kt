package valtaren.zungjunggame.android

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreSecretBoxTest {

    @Test
    fun sealedSecretOpensAgain() {
        ShadowLog.stream = System.out
        val box = AndroidKeystoreSecretBox.create()
        val plain = "refresh-token".toByteArray()
        val sealed = (box as valtaren.zungjunggame.state.SecretBox).seal(plain)
        println("sealed=" + (sealed as Any?))
        assertArrayEquals(plain, box.open(sealed))
    }
}
