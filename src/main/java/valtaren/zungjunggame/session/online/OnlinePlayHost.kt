package valtaren.zungjunggame.session.online

import valtaren.zungjunggame.engine.HandScoreComponent
import valtaren.zungjunggame.engine.HandScoreRow
import valtaren.zungjunggame.net.HandScoreRowWire

/**
 * Конвертация проводной скор-строки в `engine.HandScoreRow`.
 *
 * Массивы `deltas`/`runningTotals` приводятся ровно к 4 местам:
 * недостающие значения заполняются `0`, лишние отбрасываются. Отсутствующие
 * места победителя и сбросившего становятся `-1`. Компоненты счёта
 * переносятся в [HandScoreComponent] без изменений.
 */
private fun HandScoreRowWire.toSessionRow(): HandScoreRow = HandScoreRow(
    handNumber = handNumber,
    handValue = handValue,
    winnerSeat = winnerSeat ?: -1,
    discarderSeat = discarderSeat ?: -1,
    deltas = IntArray(4) { i -> deltas.getOrElse(i) { 0 } },
    runningTotals = IntArray(4) { i -> runningTotals.getOrElse(i) { 0 } },
    components = patterns.map {
        // One component is made per wire pattern, in wire order, and the pattern id becomes
        // messageId.
        HandScoreComponent(
            messageId = it.id,
            points = it.points,
            formatArgs = it.formatArgs,
        )
    },
)
