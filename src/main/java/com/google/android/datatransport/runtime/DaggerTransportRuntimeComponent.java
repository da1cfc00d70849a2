/*
 * Hand-wired dependency graph for the transport runtime. A builder takes a Context, and the
 * component built from it wires clocks, a backend registry, a SQLite event store, a scheduler, an
 * uploader and a work initializer, then exposes the event store and the runtime. setContext must
 * be called before build. Providers wrapped in DoubleCheck create one instance per component that
 * all consumers share, while the others create a new object on each get.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import com.google.android.datatransport.runtime.Provider;

abstract class  DaggerTransportRuntimeComponent{
	/**
	 * Callers chain setContext and then build on the returned builder.
	 */
	public static TransportRuntimeComponent.Builder createBuilder() {
		return new TransportRuntimeComponentBuilder();
	}

	private static final class TransportRuntimeComponentBuilder implements TransportRuntimeComponent.Builder {
		private Context context;

		@Override
		public TransportRuntimeComponentBuilder setContext(Context seedInstance) {
			// A null context is rejected here, at set time, rather than later when build runs.
			this.context = Preconditions.checkNotNull(seedInstance);
			return this;
		}

		@Override
		public TransportRuntimeComponent build() {
			// Throws if setContext was never called, so build never produces a component without a
			// context.
			Preconditions.checkBuilderRequirement(context, Context.class);
			return new TransportRuntimeComponentImpl(context);
		}
	}

	private static final class TransportRuntimeComponentImpl extends TransportRuntimeComponent {
		private final TransportRuntimeComponentImpl self = this;
		private Provider contextProvider;
		private Provider creationContextFactory;
		private Provider metadataBackendRegistryProvider;
		private Provider schemaManager;
		private Provider packageNameProvider;
		private Provider eventStoreProvider;
		private Provider schedulingConfigProvider;
		private Provider workSchedulerProvider;
		private Provider executorProvider;
		private Provider defaultSchedulerProvider;
		private Provider uploaderProvider;
		private Provider workInitializerProvider;
		private Provider transportRuntimeProvider;

		private TransportRuntimeComponentImpl(Context contextParam) {
			initialize(contextParam);
			
		}

		/**
		 * Order matters: each provider is passed into later factories, so it must be assigned
		 * before them. For example, eventStoreProvider is built from schemaManager and
		 * packageNameProvider, and then it feeds the scheduler, uploader and initializer.
		 */
		private void initialize(final Context contextParam) {
			// DoubleCheck makes the executor a lazily created, per-component singleton, so the
			// scheduler, uploader and initializer all share one executor.
			executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
			contextProvider = InstanceFactory.create(contextParam);
			creationContextFactory = CreationContextFactory_Factory.create(contextProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
			metadataBackendRegistryProvider = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(contextProvider, creationContextFactory));
			// Not cached, so each get creates a new schema manager; because the event store that
			// uses it is cached, it is normally requested only once.
			schemaManager = SchemaManager_Factory.create(contextProvider, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
			packageNameProvider = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(contextProvider));
			// This one cached store is passed into several parameter slots below, where it fills
			// more than one dependency of the scheduler, uploader and initializer; all of those
			// slots get the same instance.
			eventStoreProvider = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), schemaManager, packageNameProvider));
			schedulingConfigProvider = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
			workSchedulerProvider = SchedulingModule_WorkSchedulerFactory.create(contextProvider, eventStoreProvider, schedulingConfigProvider, TimeModule_UptimeClockFactory.create());
			defaultSchedulerProvider = DefaultScheduler_Factory.create(executorProvider, metadataBackendRegistryProvider, workSchedulerProvider, eventStoreProvider, eventStoreProvider);
			uploaderProvider = Uploader_Factory.create(contextProvider, metadataBackendRegistryProvider, eventStoreProvider, workSchedulerProvider, executorProvider, eventStoreProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), eventStoreProvider);
			workInitializerProvider = WorkInitializer_Factory.create(executorProvider, eventStoreProvider, workSchedulerProvider, eventStoreProvider);
			// Cached, so every getTransportRuntime call returns the same runtime, built the first
			// time it is requested.
			transportRuntimeProvider = DoubleCheck.provider(TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), defaultSchedulerProvider, uploaderProvider, workInitializerProvider));
		}

		@Override
		EventStore getEventStore() {
			// The cast is needed because these providers are declared without a type argument.
			return (EventStore) eventStoreProvider.get();
		}

		@Override
		TransportRuntime getTransportRuntime() {
			return (TransportRuntime) transportRuntimeProvider.get();
		}
	}
}
