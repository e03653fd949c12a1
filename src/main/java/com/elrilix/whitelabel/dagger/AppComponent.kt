/*
 * Singleton Dagger component assembled from five modules. Apart from module bindings, it only
 * exposes member-injection methods, one per activity, service, view model or helper with @Inject
 * fields. Each method takes exactly one parameter, and ComponentReflectionInjector relies on that:
 * it maps parameter type to method and picks the method for a target's class or its nearest
 * superclass. A class with no matching overload here, directly or through a superclass, makes that
 * injector throw.
 */
package com.elrilix.whitelabel.dagger

import com.elrilix.whitelabel.App
import com.elrilix.whitelabel.DeepLinkActivity
import com.elrilix.whitelabel.MainActivity
import com.elrilix.whitelabel.service.BackgroundSynchJob
import com.elrilix.whitelabel.service.CCSFirebaseMessagingService
import com.elrilix.whitelabel.service.PeriodicBackgroundCheckService
import com.elrilix.whitelabel.util.TimerDataSharedPrefHelper
import com.elrilix.whitelabel.viewmodel.AnalyticsViewModel
import com.elrilix.whitelabel.viewmodel.AssignExternalViewModel
import com.elrilix.whitelabel.viewmodel.AssignInternalViewModel
import com.elrilix.whitelabel.viewmodel.AssignToViewModel
import com.elrilix.whitelabel.viewmodel.AssignedIssueViewModel
import com.elrilix.whitelabel.viewmodel.BatchFinalizeListViewModel
import com.elrilix.whitelabel.viewmodel.BatchReportingListViewModel
import com.elrilix.whitelabel.viewmodel.CategoryListViewModel
import com.elrilix.whitelabel.viewmodel.DailyReportsViewModel
import com.elrilix.whitelabel.viewmodel.DeepLinkViewModel
import com.elrilix.whitelabel.viewmodel.FileCabinetFileListViewModel
import com.elrilix.whitelabel.viewmodel.FileCabinetFolderListViewModel
import com.elrilix.whitelabel.viewmodel.FileCabinetViewModel
import com.elrilix.whitelabel.viewmodel.ForgotCredentialViewModel
import com.elrilix.whitelabel.viewmodel.FormListViewModel
import com.elrilix.whitelabel.viewmodel.FormViewModel
import com.elrilix.whitelabel.viewmodel.LessonListViewModel
import com.elrilix.whitelabel.viewmodel.LessonViewModel
import com.elrilix.whitelabel.viewmodel.LoadingViewModel
import com.elrilix.whitelabel.viewmodel.LocationPickerViewModel
import com.elrilix.whitelabel.viewmodel.LoginViewModel
import com.elrilix.whitelabel.viewmodel.MainActivityViewModel
import com.elrilix.whitelabel.viewmodel.MainMenuViewModel
import com.elrilix.whitelabel.viewmodel.MyTimeCardViewModel
import com.elrilix.whitelabel.viewmodel.NewsViewModel
import com.elrilix.whitelabel.viewmodel.ObservationListViewModel
import com.elrilix.whitelabel.viewmodel.ObservationViewModel
import com.elrilix.whitelabel.viewmodel.OpenIssuesViewModel
import com.elrilix.whitelabel.viewmodel.PhotoViewerViewModel
import com.elrilix.whitelabel.viewmodel.ProcedureListViewModel
import com.elrilix.whitelabel.viewmodel.ProcessFlowListViewModel
import com.elrilix.whitelabel.viewmodel.ProjectListViewModel
import com.elrilix.whitelabel.viewmodel.ProjectViewModel
import com.elrilix.whitelabel.viewmodel.QRCameraViewModel
import com.elrilix.whitelabel.viewmodel.ReportListViewModel
import com.elrilix.whitelabel.viewmodel.SafetyDataSheetListViewModel
import com.elrilix.whitelabel.viewmodel.SignatureViewModel
import com.elrilix.whitelabel.viewmodel.SketchViewModel
import com.elrilix.whitelabel.viewmodel.SupportViewModel
import com.elrilix.whitelabel.viewmodel.TMTicketsDoneViewModel
import com.elrilix.whitelabel.viewmodel.TMTicketsViewModel
import com.elrilix.whitelabel.viewmodel.TimeCardViewModel
import com.elrilix.whitelabel.viewmodel.TimeSheetListViewModel
import com.elrilix.whitelabel.viewmodel.TimeSheetViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTalkListViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTalkViewModel
import com.elrilix.whitelabel.viewmodel.ToolboxTopicListViewModel
import com.elrilix.whitelabel.viewmodel.offline_sync.OfflineSyncViewModel
import dagger.Component
import javax.inject.Singleton

@Component(
        modules = [
          (AppModule::class),
          (NetworkModule::class),
          (EnvironmentModule::class),
          (ConfigModule::class),
          (DbModule::class)
        ]
)
@Singleton
interface AppComponent {

  fun inject(activity: MainActivity)

  fun inject(activity: DeepLinkActivity)

  /**
   * Services are injected through the same component, so they share the singleton instances the
   * activities see.
   */
  fun inject(service: CCSFirebaseMessagingService)

  fun inject(service: BackgroundSynchJob)
  fun inject(service: PeriodicBackgroundCheckService)

  /**
   * The application object is injected by the same component and shares singletons such as the
   * preferences and the account manager with every other target.
   */
  fun inject(app: App)

  fun inject(viewModel: MainActivityViewModel)


  /**
   * Each view model type needs its own overload. A new view model without one here makes
   * reflection injection fail at runtime rather than at compile time.
   */
  fun inject(viewModel: CategoryListViewModel)
  fun inject(viewModel: ProjectViewModel)
  fun inject(viewModel: ProjectListViewModel)
  fun inject(viewModel: FormListViewModel)
  fun inject(viewModel: ReportListViewModel)
  fun inject(viewModel: FormViewModel)
  fun inject(viewModel: PhotoViewerViewModel)
  fun inject(viewModel: SketchViewModel)
  fun inject(viewModel: SafetyDataSheetListViewModel)
  fun inject(viewModel: AnalyticsViewModel)
  fun inject(viewModel: FileCabinetViewModel)
  fun inject(viewModel: FileCabinetFolderListViewModel)
  fun inject(viewModel: FileCabinetFileListViewModel)
  fun inject(viewModel: SignatureViewModel)
  fun inject(viewModel: TimeCardViewModel)
  fun inject(viewModel: LocationPickerViewModel)
  fun inject(viewModel: MyTimeCardViewModel)
  fun inject(viewModel: OpenIssuesViewModel)
  fun inject(viewModel: AssignedIssueViewModel)
  fun inject(viewModel: AssignToViewModel)
  fun inject(viewModel: AssignExternalViewModel)
  fun inject(viewModel: AssignInternalViewModel)
  fun inject(viewModel: BatchReportingListViewModel)
  fun inject(viewModel: BatchFinalizeListViewModel)
  /**
   * Parameter names do not matter, because overloads are told apart and looked up only by
   * parameter type. Each type can therefore appear only once.
   */
  fun inject(tmTicketsViewModel: TMTicketsDoneViewModel)
  fun inject(tmTicketsViewModel: TMTicketsViewModel)

  fun inject(viewModel: DeepLinkViewModel)

  fun inject(timeSheetListViewModel: TimeSheetListViewModel)

  fun inject(dailyReportsViewModel: DailyReportsViewModel)

  fun inject(timeSheetViewModel: TimeSheetViewModel)

  fun inject(viewModel: LoginViewModel)

  fun inject(viewModel: ForgotCredentialViewModel)

  fun inject(viewModel: LoadingViewModel)

  fun inject(viewModel: MainMenuViewModel)

  fun inject(qrCameraViewModel: QRCameraViewModel)
  fun inject(viewModel: ProcessFlowListViewModel)
  fun inject(viewModel: ProcedureListViewModel)
  fun inject(viewModel: ToolboxTopicListViewModel)
  fun inject(viewModel: ToolboxTalkListViewModel)
  fun inject(viewModel: ObservationViewModel)
  fun inject(viewModel: ObservationListViewModel)
  fun inject(viewModel: ToolboxTalkViewModel)
  fun inject(viewModel: LessonViewModel)
  fun inject(viewModel: LessonListViewModel)

  fun inject(viewModel: NewsViewModel)
  fun inject(viewModel: SupportViewModel)
  fun inject(viewModel: OfflineSyncViewModel)

  /**
   * TimerDataSharedPrefHelper is also provided by AppModule through a constructor call. Dagger
   * fills the fields of such an instance only when the instance is passed to this method.
   */
  fun inject(timerDataSharedPrefHelper: TimerDataSharedPrefHelper)
}
