/*
 * Supplies the release Environment and the default ViewContainer as component-wide singletons.
 */
package com.elrilix.whitelabel.dagger

import android.app.Application

import com.elrilix.whitelabel.util.Environment
import com.elrilix.whitelabel.util.FirebaseLogger
import com.elrilix.whitelabel.util.ReleaseEnvironment
import com.elrilix.whitelabel.util.ViewContainer

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class EnvironmentModule {
    @Provides
    @Singleton
        open fun provideEnvironment(app: Application, firebaseLogger: FirebaseLogger): Environment {
        return ReleaseEnvironment(app, firebaseLogger)
    }

    @Provides
    @Singleton
        open fun provideViewContainer(): ViewContainer {
        return ViewContainer.DEFAULT
    }

}
