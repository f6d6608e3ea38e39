package valtaren.zungjunggame.features.online.hub
