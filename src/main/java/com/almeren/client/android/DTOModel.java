package com.almeren.client.android;

import android.support.annotation.NonNull;

/**
 * Two-way mapping between a transfer object and MODEL; toModel never returns null.
 */
interface DTOModel<MODEL> {
    DTOModel<MODEL> fromModel(@NonNull MODEL model);
    @NonNull MODEL toModel();
}
