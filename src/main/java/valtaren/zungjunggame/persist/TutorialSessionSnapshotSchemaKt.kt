@file:JvmName("TutorialSessionSnapshotSchemaKt")

package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.StateKey

/** 튜토리얼 전용 바이너리 코덱을 사용하는 스냅샷 키. */
val tutorialSessionSnapshotKey: StateKey<TutorialSessionSnapshot> =
	StateKey(
		"session",
		"tutorial",
		TutorialSessionSnapshotSchema,
	)
