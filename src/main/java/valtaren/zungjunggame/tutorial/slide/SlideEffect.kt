/*
 * Describes tutorial slide effects as fixed data: spotlight dimming, alpha fades, pops, periodic
 * pulses, offset slides and item-by-item entrances. Each variant carries only its channel, timing
 * and easing values and animates nothing itself. Each init block checks its parameters when the
 * effect is built, so a bad value throws IllegalArgumentException at creation rather than when the
 * effect plays.
 */
package valtaren.zungjunggame.tutorial.slide

/**
 * 슬라이드 등장/강조에 섞을 수 있는 **합성 가능한** 단위 이펙트.
 */
sealed class SlideEffect {

    /**
     * 포커스 영역만 남기고 나머지를 `dimAlpha` 로 어둡게 한다 (스팟라이트).
     */
    data class DimExceptFocus(
        val dimAlpha: Float = 0.45f,
        val durationSec: Float = 0.2f,
        val delaySec: Float = 0f,
        val ease: SlideEase = SlideEase.OutCubic,
    ) : SlideEffect() {
        init {
            // The bounds are inclusive, so 0 and 1 pass and 1.01 fails; NaN also fails because
            // every comparison with it is false.
            require(dimAlpha in 0f..1f) { "DimExceptFocus dimAlpha in 0..1" }
            // A duration of zero is accepted, while any negative duration or delay throws.
            require(durationSec >= 0f) { "DimExceptFocus durationSec >= 0" }
            require(delaySec >= 0f) { "DimExceptFocus delaySec >= 0" }
        }
    }

    /** 지정 채널 집합의 알파를 `from`→`to` 로 보간한다. */
    data class Fade(
        val channels: Set<SlideChannel>,
        val from: Float = 0f,
        val to: Float = 1f,
        val durationSec: Float = 0.22f,
        val delaySec: Float = 0f,
        val ease: SlideEase = SlideEase.OutCubic,
    ) : SlideEffect() {
        init {
            // Only an empty channel set is rejected; from and to have no range check and may be
            // any float.
            require(channels.isNotEmpty()) { "Fade needs channels" }
            require(durationSec >= 0f) { "Fade durationSec >= 0" }
            require(delaySec >= 0f) { "Fade delaySec >= 0" }
        }
    }

    /** 한 채널에 팝 효과를 준다. */
    data class Pop(
        val channel: SlideChannel = SlideChannel.Callout,
        val durationSec: Float = 0.2f,
        val delaySec: Float = 0.05f,
        val ease: SlideEase = SlideEase.OutCubic,
    ) : SlideEffect() {
        init {
            // Pop checks only its timing, and its channel is a non-null type that needs no check.
            require(durationSec >= 0f) { "Pop durationSec >= 0" }
            require(delaySec >= 0f) { "Pop delaySec >= 0" }
        }
    }

    /** `periodSec` 주기, `amplitude` 진폭으로 주기적으로 출렁인다. */
    data class Pulse(
        val channel: SlideChannel = SlideChannel.Focus,
        val periodSec: Float = 1.15f,
        val amplitude: Float = 0.06f,
    ) : SlideEffect() {
        init {
            // The period must be strictly positive, so zero throws, but an amplitude of zero is
            // allowed.
            require(periodSec > 0f) { "Pulse periodSec > 0" }
            require(amplitude >= 0f) { "Pulse amplitude >= 0" }
        }
    }

    /** `fromX`/`fromY` 오프셋에서 시작하는 슬라이드 이동. */
    data class SlideOffset(
        val channels: Set<SlideChannel>,
        val fromX: Float = 0f,
        val fromY: Float = 0f,
        val durationSec: Float = 0.28f,
        val delaySec: Float = 0f,
        val ease: SlideEase = SlideEase.OutCubic,
    ) : SlideEffect() {
        init {
            // fromX and fromY are not checked and may be negative.
            require(channels.isNotEmpty()) { "SlideOffset needs channels" }
            require(durationSec >= 0f) { "SlideOffset durationSec >= 0" }
            require(delaySec >= 0f) { "SlideOffset delaySec >= 0" }
        }
    }

    /**
     * 채널의 항목들을 **한 덩어리가 아니라** 차례로 등장시킨다.
     */
    data class StaggerItems(
        val channel: SlideChannel = SlideChannel.DiagramItems,
        /** 항목 하나의 등장 길이(초). */
        val itemDurationSec: Float = 0.18f,
        /** 항목마다 더해지는 지연(초). */
        val delayPerItemSec: Float = 0.028f,
        val ease: SlideEase = SlideEase.OutCubic,
    ) : SlideEffect() {
        init {
            // Both values may be zero.
            require(itemDurationSec >= 0f) { "StaggerItems itemDurationSec >= 0" }
            require(delayPerItemSec >= 0f) { "StaggerItems delayPerItemSec >= 0" }
        }
    }
}
