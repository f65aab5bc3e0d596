package com.teldarix.stravazpot.common.api;

import retrofit2.Retrofit;

/**
 * A Retrofit set up for one part of the service; the APIs build their REST interfaces from it.
 */
public abstract class Config {
    public final Retrofit retrofit;

    protected Config(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public <T> T create(Class<T> restInterface) {
        return retrofit.create(restInterface);
    }
}
