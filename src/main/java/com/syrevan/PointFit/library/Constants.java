/*
 * Holds the app's fixed values as public static fields: server endpoint paths, image and chart
 * URLs, MIME types, plan-type labels, three colour components and two parallel sets of integer
 * limits. Only BASE_URL and AMAZON_USER_IMAGES_URL can change without a rebuild, since they come
 * from JVM system properties with built-in defaults. Both are read once, when the class first
 * initializes. Endpoint paths carry no host, and the server method to run travels in the "method"
 * query parameter.
 */
package com.syrevan.PointFit.library;

/**
 * This class is used to store all constants needed
 */
public class Constants {
    /**
     * Built from literals only, so like the other literal-only Strings here it is a compile-time
     * constant that javac copies into classes that use it. Editing it means rebuilding those
     * classes too.
     */
    public final static String GYM_NAME = "PointFit";
    public final static String GYM_NAME_SHORT = "PointFit";
    public final static String WEB_SERVICES_GYM_NAME = "PointFit";
    /**
     * The "pointfit.users_images_url" property is read only when Constants initializes, so it must
     * be set before any field is touched. Later changes are not seen. Without it the default is
     * the S3 users folder for WEB_SERVICES_GYM_NAME.
     */
    public final static String AMAZON_USER_IMAGES_URL = System.getProperty("pointfit.users_images_url", "https://s3.amazonaws.com/VirtualGYM/images/" + WEB_SERVICES_GYM_NAME + "/users/");
    /*
        This result from lower case gym name + wevervice conventions
    */
    public final static String BASE_URL = System.getProperty("pointfit.base_url", "https://" + WEB_SERVICES_GYM_NAME.toLowerCase() + ".fitportal.example/");

    /**
     * The group-class, employee and exercise image folders are fixed text and do not follow the
     * users_images_url property.
     */
    public final static String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://s3.amazonaws.com/VirtualGYM/images/" + WEB_SERVICES_GYM_NAME + "/group_classes/mobile/";
    public final static String AMAZON_USER_IMAGES_URL_PROF = "https://s3.amazonaws.com/VirtualGYM/images/" + WEB_SERVICES_GYM_NAME + "/users/employees/";
    public final static String AMAZON_IMAGES_URL = "https://s3.amazonaws.com/VirtualGYM/images/" + WEB_SERVICES_GYM_NAME + "/exercises/";

    /**
     * Only an alias; it always equals WEB_SERVICES_GYM_NAME.
     */
    public final static String AMAZON_GYM_NAME = WEB_SERVICES_GYM_NAME;


    /**
     * Follows BASE_URL, so a base_url override moves this chart and the group-class history chart.
     * The muscle, functional and cardio chart URLs are fixed absolute http addresses that an
     * override leaves alone.
     */
    public final static String URL_GERAL_CHARTS = BASE_URL + "charts/index.php";
    public final static String URL_MUSCULACAO_CHARTS = "http://www.fitportal.example/FitPortalGym/charts/areaChart/indexMusculacao.php";
    public final static String URL_TREINOFUNCIONAL_CHARTS = "http://www.fitportal.example/FitPortalGym/charts/areaChart/indexTreinoFuncional.php";
    public final static String URL_CARDIO_CHARTS = "http://www.fitportal.example/FitPortalGym/charts/areaChart/indexCardio.php";
    public final static String URL_GROUP_CLASSES_HISTORY_CHARTS = BASE_URL + "charts/groupClasses/historyAssiduityMobile.php";

    /**
     * From here on, entries are relative script paths. Most pick the server routine with
     * "?method=", and a few name only the script.
     */
    public final static String LOGIN_URL = "apiUsers.php?method=loginUserEmployee";
    public final static String REGIST_URL = "apiUsers.php?method=insertUser";
    public static final String CREATE_USER_URL = "aws_sdk/aws-php-sample/sample_upload_mobile.php";
    public static final String UPDATE_USER_PHOTO_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
    public static final String UPDATE_USER_URL = "aws_sdk/aws-php-sample/sample_update_user_mobile.php";
    public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
    /**
     * No method parameter, unlike LOGIN_URL and REGIST_URL, which share this script.
     */
    public final static String USERS_URL = "apiUsers.php";
    public final static String GETALLGYMSOFEMPLOYEES = "apiUsers.php?method=getAllGymsOfEmployees";
    public static final String URL_GET_ALL_GROUP_CLASSES_FUNC = "apiGroupClasses.php?method=getAllGroupClassesMapByEmployee";
    public static final String TRAINING_PLAN_URL = "api.php";
    public static final String PRINT_TRAINING_PLAN_URL = "/pdf.php?method=generateTrainingPlanInPDF";
    /**
     * Prefixing with TRAINING_PLAN_URL keeps these three on the same script, so renaming it
     * changes all of them.
     */
    public static final String URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER = TRAINING_PLAN_URL + "?method=getHistoricOfEvolutionsByParameter";
    public static final String URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS = TRAINING_PLAN_URL + "?method=updateRegistInHistoricOfEvolutions";
    public static final String URL_FINALIZE_TRAINING_PLAN = TRAINING_PLAN_URL + "?method=finishTrainingPlanOfClient";
    public static final String URL_GET_HISTORY_ALL_GROUP_CLASSES_FROM_ID = "apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass";
    public static final String URL_GROUP_CLASSES_REMOVE_RESERVE = "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";
    public static final String URL_GROUP_CLASSES_REMOVE_PRE_RESERVE = "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses";
    public static final String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";
    public static final String URL_GROUP_CLASSES_BLOCK_CLIENT = "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses";
    public static final String URL_GET_LAST_PHYSICALCONDICTION = "apiUsers.php?method=getLastPhysicConditionEvaluation";
    public static final String URL_GET_DETAILS_NOTIFICATIONS = "apiUsers.php?method=getAllNotificationDetails";
    public static final String URL_GET_ALL_NOTIFICATIONS = "apiUsers.php?method=getAllNotificationsOfEmployee";
    public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT = "apiUsers.php?method=getAllNotificationDetailsOfEmployeeBySubject";
    public static final String URL_GET_NUMBER_OF_NOTIFICATIONS = "apiUsers.php?method=getNumberOfUnreadNotificationsOfEmployee";
    public static final String URL_NOTIFICATION_READED = "apiUsers.php?method=setNotificationAsReaded";
    public static final String URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE = "apiUsers.php?method=deleteNotificationOfClientOrEmployee";
    public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION = "apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject";
    public static final String URL_POST_SEND_NOTIFICATION = "apiUsers.php?method=sendNotificationToClientOrEmployee";
    public static final String URL_POST_SEND_MULTIPLE_NOTIFICATION = "apiUsers.php?method=sendNotificationToMultipleClients";
    /**
     * CLOSE_TASK and the other three task endpoints below append their method to this value.
     */
    public final static String TASKS_URL = "apiTasks.php";
    public static final String GCM_ADD_REGID_URL = "apiPushNotifications.php?method=addEmployeeGCM";

    /**
     * Holds one name. As a non-final array it can be reassigned or edited at runtime, and every
     * reader shares the change.
     */
    public static String[] VERIFY_GYM_GROUP_CLASSES_PRESENCE = {"Arena"};

    /**
     * For example, this becomes "apiTasks.php?method=closeTask".
     */
    public static final String CLOSE_TASK = TASKS_URL + "?method=closeTask";
    public static final String CANCEL_TASK = TASKS_URL + "?method=forceToCloseTask";
    public static final String UPDATE_RESPONSIBLE_OF_TASK = TASKS_URL + "?method=updateResponsibleOfTask";
    public static final String TASKS_UPDATE_OBSERVATIONS = TASKS_URL + "?method=updateObservationOfTask";


    /**
     * Standard MIME type strings.
     */
    public final static String CONTENT_TYPE_JSON = "application/json";
    public final static String CONTENT_TYPE_PDF = "application/pdf";
    public static final String PREFS_NAME = "com.ovg_manager";

    /**
     * These three values are each within the 0–255 range of an 8-bit colour component.
     */
    public static final int RED_COLOR = 69;
    public static final int GREEN_COLOR = 192;
    public static final int BLUE_COLOR = 195;

    /**
     * Four groups (E, B, G, W) of five limits, each with suffixes 25 to 65. Within every group the
     * values never decrease as the suffix grows.
     */
    public static final int MAX_E_MG_25 = 10;
    public static final int MAX_E_MG_35 = 15;
    public static final int MAX_E_MG_45 = 18;
    public static final int MAX_E_MG_55 = 20;
    public static final int MAX_E_MG_65 = 21;

    public static final int MAX_B_MG_25 = 24;
    public static final int MAX_B_MG_35 = 24;
    public static final int MAX_B_MG_45 = 29;
    public static final int MAX_B_MG_55 = 30;
    public static final int MAX_B_MG_65 = 30;

    public static final int MAX_G_MG_25 = 16;
    public static final int MAX_G_MG_35 = 20;
    public static final int MAX_G_MG_45 = 23;
    public static final int MAX_G_MG_55 = 25;
    public static final int MAX_G_MG_65 = 25;

    public static final int MAX_W_MG_25 = 20;
    public static final int MAX_W_MG_35 = 22;
    public static final int MAX_W_MG_45 = 25;
    public static final int MAX_W_MG_55 = 27;
    public static final int MAX_W_MG_65 = 27;



    /**
     * Same layout as the unprefixed limits above, with the same four letters and five suffixes.
     * Each W_ value is larger than its unprefixed counterpart, for example 19 against 10 for
     * E_MG_25.
     */
    public static final int W_MAX_E_MG_25 = 19;
    public static final int W_MAX_E_MG_35 = 20;
    public static final int W_MAX_E_MG_45 = 23;
    public static final int W_MAX_E_MG_55 = 25;
    public static final int W_MAX_E_MG_65 = 26;

    public static final int W_MAX_B_MG_25 = 31;
    public static final int W_MAX_B_MG_35 = 33;
    public static final int W_MAX_B_MG_45 = 36;
    public static final int W_MAX_B_MG_55 = 38;
    public static final int W_MAX_B_MG_65 = 38;

    public static final int W_MAX_G_MG_25 = 25;
    public static final int W_MAX_G_MG_35 = 25;
    public static final int W_MAX_G_MG_45 = 29;
    public static final int W_MAX_G_MG_55 = 31;
    public static final int W_MAX_G_MG_65 = 32;

    public static final int W_MAX_W_MG_25 = 28;
    public static final int W_MAX_W_MG_35 = 29;
    public static final int W_MAX_W_MG_45 = 32;
    public static final int W_MAX_W_MG_55 = 34;
    public static final int W_MAX_W_MG_65 = 35;


    /**
     * These labels include non-ASCII characters and spaces. Matching them against other text
     * depends on both sides using the same characters and encoding.
     */
    public static final String TIPO_PLANO_MUSCULACAO = "MUSCULAÇÃO";
    public static final String TIPO_PLANO_CARDIO = "CARDIO FITNESS";
    public static final String TIPO_PLANO_TREINO_FUNCIONAL = "TREINO FUNCIONAL";
    public static final String TIPO_PLANO_ALONGAMENTOS = "ALONGAMENTOS";

    /**
     * These four values line up, in order, with the four TIPO_PLANO labels above. They use ASCII
     * only and have no spaces.
     */
    public static final String CLASS_PLANO_MUSCULACAO = "Musculacao";
    public static final String CLASS_PLANO_CARDIO= "CardioFitness";
    public static final String CLASS_PLANO_TREINO_FUNCIONAL= "TreinoFuncional";
    public static final String CLASS_PLANO_ALONGAMENTOS= "Alongamentos";



    /**
     * Each plan type gets its own evolution method on TRAINING_PLAN_URL. There is none here for
     * stretching.
     */
    public static final String EVOLUTION_BODYBUILDING_URL = TRAINING_PLAN_URL + "?method=addBodyBuildingEvolutions";
    public static final String EVOLUTION_CARDIO_URL = TRAINING_PLAN_URL + "?method=addCardioEvolutions";
    public static final String EVOLUTION_FUNCTIONALTRAINING_URL = TRAINING_PLAN_URL + "?method=addFunctionalTrainingEvolutions";

}
