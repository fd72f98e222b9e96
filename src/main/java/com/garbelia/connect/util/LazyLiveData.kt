package com.garbelia.connect.util

import androidx.lifecycle.LiveData

/**
 * Updates equal to the current value are dropped, so observers fire only on a real change.
 */
class LazyLiveData<T> : LiveData<T> {
    constructor() : super()
    constructor(value: T) : super(value)

    /**
     * Compared with the current value, not with values already posted but not yet applied.
     */
    public override fun postValue(newValue: T) =
        when (newValue) {
            getValue() -> {}
            else -> super.postValue(newValue)
        }

    public override fun setValue(newValue: T) =
        when (newValue) {
            getValue() -> {}
            else -> super.setValue(newValue)
        }
}
