@file:JvmName("OnlineHubStateKt")

package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.ui.stack.OnlineTab

/** 기본 활성 탭은 Live. */
val DEFAULT_ONLINE_HUB_STATE: OnlineHubState = OnlineHubState(tab = OnlineTab.Live)
