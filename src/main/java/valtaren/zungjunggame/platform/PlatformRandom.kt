@file:JvmName("PlatformRandomKt")

package valtaren.zungjunggame.platform

import kotlin.random.Random

/**
 * System.nanoTime() 으로 시드한 새 난수 생성기.
 */
fun newRandom(): Random {
    // Two generators made within the same nanoTime tick get the same seed and produce identical
    // sequences.
    return Random(System.nanoTime())
}
