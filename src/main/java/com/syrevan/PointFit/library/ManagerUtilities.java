/*
 * Shows selection dialogs and a per-client action menu for the gym staff screens, filling them
 * from REST calls whose JSON replies are parsed into lists. getAllEmployees fetches the gym's
 * employees into func and funcDescs, then opens either the employee picker or the combined
 * area-and-employee picker, and the user's choice goes back through the Observer callbacks.
 * startTrainningPlan and createPlansDialog choose a client's training plan, showClientMenu routes
 * a client to other activities, and getAllMobileFilters loads task types into static lists held by
 * the task editor. When the employee request gets a status outside 200–299, the class registers
 * for token changes, stores that request, and onTokenChange either repeats it or sends the user
 * back to login.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymFichaAnamneseActivity;
import com.syrevan.PointFit.VirtualGymInquiryHistoryActivity;
import com.syrevan.PointFit.VirtualGymListExercisesActivity;
import com.syrevan.PointFit.VirtualGymListUsersActivity;
import com.syrevan.PointFit.VirtualGymMainLoginActivity;
import com.syrevan.PointFit.VirtualGymPhysicalEvaluationActivity;
import com.syrevan.PointFit.VirtualGymTaskEditorActivity;
import com.syrevan.PointFit.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a TokenObserver so that an employee request rejected for its token can be repeated once
 * a new token is made; the three *ToReload fields hold that request between getAllEmployees and
 * onTokenChange.
 */
public class ManagerUtilities implements TokenObserver {
    /**
     * Set to 1 when getAllEmployees is waiting on a token refresh; null means no request is
     * pending.
     */
    private Integer requestToReload=null;
    private Integer numFuncionarioToReload=null;
    private Integer typeToReload=null;

    /**
     * Assigned to the AccessTokenUtilities singleton when a refresh is started; the class is
     * registered on it at that point.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Area choices shared by every instance; the caller must fill it before createAreaDialog or
     * createAreaAndEmployeesDialog, since both loop over it with no null check.
     */
    public static ArrayList<SpinnerItem> spinnerItems;
    /**
     * Labels for the area spinner, rebuilt on each area dialog: a prompt first, then one desc per
     * spinnerItems entry, so the label at position p matches spinnerItems.get(p - 1).
     */
    public ArrayList<String> managerTypesDescs;
    /**
     * Plans from the last startTrainningPlan reply, shared by every instance; createPlansDialog
     * reads it by spinner position.
     */
    public static ArrayList<SpinnerItem> spinnerItemsPlans;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Employees in server order, with no placeholder entry; func.get(i) matches the label at
     * funcDescs position i + 1.
     */
    private ArrayList<Funcionario> func;
    /**
     * Spinner labels: a placeholder prompt at index 0, then one "name - id" label per employee, so
     * it is always one longer than func after a successful load.
     */
    private ArrayList<String> funcDescs;
    /**
     * Title for the employee and area dialogs; starts as a string resource and can be replaced
     * through setSpinnerTitleMessage before a dialog is opened.
     */
    private String spinnerTitleMessage="";
    private Observer observer;

    /**
     * Index into func of the employee currently picked in the spinner; it is -1 while the
     * placeholder is shown.
     */
    int choosenIndex=0;
    int choosenManagerTypeIndex=0;
    int choosenPlanIndex=0;



    /**
     * Callbacks for the host screen: one for each dialog result, plus genericOperation, which the
     * plan flow calls with the chosen plan and the code 1.
     */
    public interface Observer {
        void onSelectedProf(Funcionario funcionario);
        void onSelectedAreaAndProf(SpinnerItem area,Funcionario funcionario);
        void onSelectedArea(SpinnerItem area);
        void genericOperation(SpinnerItem id,int operation);

    }

    /**
     * Plain holder for an employee row: the numeric id from numFuncionario and the nickname shown
     * in the list.
     */
    public static class Funcionario {
        private int _id;
        private String _name;


        public Funcionario(int id, String name) {
            _id = id;
            _name = name;
        }

        public void setId(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        public void setName(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }


    /**
     * Generic id/description pair used for areas and plans; the description is the spinner label
     * and the id goes to the observer or into intent extras.
     */
    public static class SpinnerItem {
        public int id;
        /**
         * Stays 0 when the two-argument constructor is used.
         */
        public int aditionalConfig;
        public String desc;



        public SpinnerItem(int id, String desc) {
            this.id = id;
            this.desc = desc;
        }

        public SpinnerItem(int id,int aditionalConfig, String desc) {
            this.id = id;
            this.aditionalConfig=aditionalConfig;
            this.desc = desc;
        }
    }

    /**
     * Keeps the context, inflater and observer for later dialogs. The context has to be an
     * Activity on the token-refresh and logout paths, because there it is cast to Activity.
     */
    public ManagerUtilities(Context mContext, LayoutInflater mInflater,Observer observer) {
        this.context = mContext;
        this.inflater = mInflater;
        this.observer = observer;
        funcDescs = new ArrayList<>();
        func = new ArrayList<>();
        // Default title for the picker dialogs; setSpinnerTitleMessage can replace it afterwards.
        this.spinnerTitleMessage=context.getString(R.string.ManagerUtilities_1);


    }

    /**
     * Only dialogs built after this call use the new title.
     */
    public void setSpinnerTitleMessage(String spinnerTitleMessage){
        this.spinnerTitleMessage=spinnerTitleMessage;
    }

    /**
     * Shortcut that uses type 1, so a successful load opens the single employee picker.
     */
    public void getAllEmployees(final Integer numFuncionario){
        getAllEmployees(numFuncionario,1);
    }

    /**
     * Asynchronous: the dialog opens later, on the success callback. Type 1 opens
     * createEmployeesDialog, type 2 opens createAreaAndEmployeesDialog, and any other type only
     * refreshes func and funcDescs. numFuncionario is the employee that must not be picked.
     */
    public void getAllEmployees(final Integer numFuncionario,final Integer type  ){

        // Every preference read in this class comes from this private "com.ovg_manager" store.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);


        RequestParams params = new RequestParams();
        params.put("method", "getAllEmployeesOfGym");
        // The gym is sent by its stored name; if none is stored, an empty string is sent.
        params.put("gymName",sharedPreferences.getString("ginasioActual",""));


        // RestClient.currentToken is a static shared by all callers, so each request sets it from
        // preferences right before sending; when none is saved the literal default "accessToken"
        // is used.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");


        // Failures are ignored: onFailure is empty, so no dialog or message appears.
        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If the UTF-8 decode failed the string would stay empty and both JSON parses
                // below would throw and be logged.
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // A reply that carries a status field outside 200–299 is treated as a token
                    // problem; a reply with no status field goes on to the normal parsing.
                    if(jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            //accessTokenExpired callback

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // Registers this instance so that AccessTokenUtilities calls
                            // onTokenChange once the new token is ready.
                            mAccessTokenUtilities.registerObserver(ManagerUtilities.this);
                            // Saves the pending request so that onTokenChange can rerun
                            // getAllEmployees with the same employee and type.
                            requestToReload=1;
                            numFuncionarioToReload=numFuncionario;
                            typeToReload=type;

                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((Activity)context,context,null);

                            // Stops here so that the error body is never parsed as employee data.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);

                    // The success flag arrives as a string and is parsed; 0 and any value other
                    // than 1 both leave the lists and the screen unchanged.
                    if (Integer.parseInt(json.getString("successGetAllEmployeesOfGym")) != 0) {
                        if (Integer.parseInt(json.getString("successGetAllEmployeesOfGym")) == 1) {
                            JSONArray json_planData = new JSONObject(stringResponse).getJSONArray("getAllEmployeesOfGym");

                            // Both lists are cleared together and refilled in step, so that the
                            // offset of one between them holds.
                            funcDescs.clear();
                            func.clear();
                            // Placeholder at index 0; the confirm handlers compare the selected
                            // label with this same string to detect that nothing was chosen.
                            funcDescs.add(context.getString(R.string.ManagerUtilities_2));

                                for (int i = 0; i < json_planData.length(); i++) {

                                    JSONObject json_plano = json_planData.getJSONObject(i);

                                    Funcionario funcionario = new Funcionario(
                                            Integer.parseInt(json_plano.getString("numFuncionario")),
                                            json_plano.getString("nickname"));

                                    // The id is put in the label because the confirm handlers read
                                    // it back out; for example, an employee with nickname "Coach"
                                    // and id 12 gets the label "Coach - 12".
                                    funcDescs.add(funcionario.getName() + " - " + funcionario.getId());
                                    func.add(funcionario);
                                }

                                // With type 1, e.g., and 3 employees, funcDescs has 4 labels and
                                // the single picker opens.
                                if (type == 1) {
                                    createEmployeesDialog(numFuncionario);
                                }else if (type == 2){
                                    createAreaAndEmployeesDialog(numFuncionario);
                                }

                       }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Left empty: network errors leave the earlier lists as they were and show nothing.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });




    }

    /**
     * Needs func and funcDescs filled by getAllEmployees. numFuncionario is the id the user is not
     * allowed to select, and the result goes to observer.onSelectedProf.
     */
    public void createEmployeesDialog(int numFuncionario){

        // Shows a message instead of a dialog when func has zero or one employee.
        if (func.size() <= 1) {
            Toast.makeText(context, R.string.ManagerUtilities_3, Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            View mView = inflater.inflate(R.layout.dialog_spinner, null);
            mBuilder.setTitle(spinnerTitleMessage);

            // The spinner's position p maps to func index p - 1 because funcDescs starts with the
            // placeholder.
            final Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, funcDescs
            );
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(myAdapter);

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    // For example, picking the third label (position 2) sets choosenIndex to 1,
                    // which is the second employee in func.
                    choosenIndex = pos-1;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    // Checking the label text rather than choosenIndex keeps the placeholder
                    // (choosenIndex -1) from reaching func.get.
                    if(!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.ManagerUtilities_2))){

                        final SharedPreferences sharedPreferences_aux = context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);

                        // Takes the id back out of the "name - id" label, e.g. "Coach - 12"
                        // becomes 12, to compare it with numFuncionario.
                        String[] separated = mSpinner.getSelectedItem().toString().split(" - ");
                        int numFuncionarioAux = Integer.parseInt(separated[1]);
                        if(numFuncionario == numFuncionarioAux)
                            Toast.makeText(context,  R.string.ManagerUtilities_4, Toast.LENGTH_LONG).show();
                        else{
                            // Uses choosenIndex, which was updated by the selection listener, so
                            // it matches the label checked above.
                            observer.onSelectedProf(func.get(choosenIndex));
                        }
                    dialogInterface.dismiss();

                    }else{
                        Toast.makeText(context,  R.string.ManagerUtilities_5, Toast.LENGTH_LONG).show();
                    }


                }
            });
            mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            mBuilder.setView(mView);

            final AlertDialog dialog = mBuilder.create();
            dialog.show();
        }

    }

    /**
     * Lists spinnerItems behind a prompt row and reports the chosen area through onSelectedArea;
     * Cancel reports null.
     */
    public void createAreaDialog(){
        // Rebuilt on every call so labels from an earlier dialog never stay in the list.
        managerTypesDescs = new ArrayList<>();
        managerTypesDescs.add(context.getString(R.string.choose_manager_type));

        for (SpinnerItem type: spinnerItems){
            managerTypesDescs.add(type.desc);
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        View mView = inflater.inflate(R.layout.dialog_spinner, null);
        mBuilder.setTitle(spinnerTitleMessage);

        final Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, managerTypesDescs
        );
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(myAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                choosenManagerTypeIndex = pos-1;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // The prompt row is spotted by its text; for other rows, spinner position p
                // matches spinnerItems.get(p - 1) through choosenManagerTypeIndex.
                if(!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type))) {
                    observer.onSelectedArea(spinnerItems.get(choosenManagerTypeIndex));
                }else Toast.makeText(context,context.getString(R.string.choose_manager_type),Toast.LENGTH_LONG).show();
            }
        });
        mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The observer gets null on cancel, so its handler has to accept a missing area.
                observer.onSelectedArea(null);
            }
        });
        mBuilder.setView(mView);

        final AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Same employee checks as createEmployeesDialog, with a second spinner for the area; both
     * choices must be made before onSelectedAreaAndProf is called.
     */
    public void createAreaAndEmployeesDialog(final int numFuncionario){

        if (func.size() <= 1) {
            Toast.makeText(context, context.getString(R.string.ManagerUtilities_3), Toast.LENGTH_LONG).show();
        } else {

            // The area labels are rebuilt here too, with the same prompt-first layout used by
            // createAreaDialog.
            managerTypesDescs = new ArrayList<String>();
            managerTypesDescs.add(context.getString(R.string.choose_manager_type));

            for (SpinnerItem type: spinnerItems){
                managerTypesDescs.add(type.desc);
            }

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            View mView = inflater.inflate(R.layout.dialog_spinner, null);
            mBuilder.setTitle(spinnerTitleMessage);

            final Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);
            // The first spinner lists employees; the area list goes in spinner2 below.
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, funcDescs
            );
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(myAdapter);

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    choosenIndex = pos-1;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The layout's second spinner is made visible here, because in this class it is only
            // this dialog that fills it.
            final Spinner mSpinner2 = (Spinner) mView.findViewById(R.id.spinner2);
            mSpinner2.setVisibility(View.VISIBLE);
            ArrayAdapter<String> myAdapter2 = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, managerTypesDescs
            );
            myAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner2.setAdapter(myAdapter2);

            mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    // Kept apart from choosenIndex so each spinner tracks its own choice; position
                    // 0 (the prompt) gives -1.
                    choosenManagerTypeIndex = pos-1;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    // The employee is checked first; with no employee chosen the message asks for
                    // one, whatever the area spinner shows.
                    if(!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.ManagerUtilities_2) )){

                        String[] separated = mSpinner.getSelectedItem().toString().split(" - ");
                        int numFuncionarioAux = Integer.parseInt(separated[1]);
                        if(numFuncionario == numFuncionarioAux)
                            Toast.makeText(context,  context.getString(R.string.ManagerUtilities_4), Toast.LENGTH_LONG).show();
                        else{
                            // Only when both spinners are past their prompt rows is the observer
                            // called, getting spinnerItems at position - 1 and func at position -
                            // 1.
                            if(mSpinner2.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type)))
                                Toast.makeText(context,  context.getString(R.string.choose_manager_type), Toast.LENGTH_LONG).show();
                            else
                                observer.onSelectedAreaAndProf(spinnerItems.get(choosenManagerTypeIndex),func.get(choosenIndex));
                        }


                    }else{
                        Toast.makeText(context,  context.getString(R.string.choose_employees), Toast.LENGTH_LONG).show();
                    }


                }
            });
            mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            mBuilder.setView(mView);

            final AlertDialog dialog = mBuilder.create();
            dialog.show();
        }

    }

    /**
     * Asks the server which of the client's training plans this employee may open. With exactly
     * one plan it is used at once; otherwise the choice is made in createPlansDialog. staticAction
     * "openTrainPlan" also opens the exercise list.
     */
    public void startTrainningPlan(final int numSocio, final String staticAction){
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // The logged-in employee's number is read from preferences as a string; an empty string is
        // sent if none is saved.
        params.put("numFuncionario", context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE).getString("numFuncionario", ""));

        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("api.php?method=getAllTrainingPlanThatProfCanOpen", params, new AsyncHttpResponseHandler() {



            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // getInt throws when the key is missing, and the catch below then logs it, so
                    // nothing is shown.
                    Integer res = jsonResponse.getInt("successGetAllTrainingPlanThatProfCanOpen");
                    if (res == 1) {

                        // A new list replaces the shared static one, so createPlansDialog always
                        // reads the most recent reply.
                        spinnerItemsPlans = new ArrayList<>();

                        JSONArray getAllTrainingPlanThatProfCanOpen = jsonResponse.getJSONArray("getAllTrainingPlanThatProfCanOpen");
                        for (int i = 0; i < getAllTrainingPlanThatProfCanOpen.length(); i++) {
                            JSONObject row = getAllTrainingPlanThatProfCanOpen.getJSONObject(i);
                            spinnerItemsPlans.add(new SpinnerItem(row.getInt("id_planoTreino"), row.getString("descricao")));
                        }

                        // With one plan the dialog is skipped; with zero or more than one plan
                        // createPlansDialog runs, and for zero plans that is just a message.
                        if (getAllTrainingPlanThatProfCanOpen.length() == 1) {
                            final SpinnerItem item = spinnerItemsPlans.get(0);
                            // Code 1 here and in createPlansDialog tells the observer a plan was
                            // chosen, whether automatically or from the dialog.
                            observer.genericOperation(item,1);


                            if (staticAction.equals("openTrainPlan")) {
                                //carrega PT do aluno
                                Intent mainScreen = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
                                mainScreen.putExtra("numSocio", String.valueOf(numSocio));
                                mainScreen.putExtra("id_planoTreino", String.valueOf(item.id));
                                context.startActivity(mainScreen);
                            }


                        } else {
                            // For example, 3 plans open a dialog listing 3 descriptions, and 0
                            // plans show the no-plans message.
                            createPlansDialog(numSocio, staticAction);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });

    }

    /**
     * Reads spinnerItemsPlans, so startTrainningPlan (or other code) must fill it before this
     * runs; with no entries only a message is shown.
     */
    public void createPlansDialog(final int numSocio,final String staticAction){


        // A null list is not checked here and would throw; the check handles only an empty one.
        if (spinnerItemsPlans.size() < 1) {
            Toast.makeText(context,R.string.ManagerUtilities_6, Toast.LENGTH_LONG).show();
        }else{
            ArrayList<String> plansDescs = new ArrayList<>();
            for(SpinnerItem item : spinnerItemsPlans){
                plansDescs.add(item.desc);
            }

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            View mView = inflater.inflate(R.layout.dialog_spinner, null);
            mBuilder.setTitle(R.string.ManagerUtilities_7);

            final Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, plansDescs
            );
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(myAdapter);


            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    // This list has no placeholder row, so the position is used directly as the
                    // index into spinnerItemsPlans.
                    choosenPlanIndex = pos;

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            mBuilder.setPositiveButton(R.string.ManagerUtilities_8, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // A spinner with items reports position 0 when shown, so the first plan is
                    // picked if the user never changes it.
                    final SpinnerItem item = spinnerItemsPlans.get(choosenPlanIndex);
                    observer.genericOperation(item,1);


                    if (staticAction.equals("openTrainPlan")) {
                        //carrega PT do aluno
                        Intent mainScreen = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
                        mainScreen.putExtra("numSocio", String.valueOf(numSocio));
                        mainScreen.putExtra("id_planoTreino", String.valueOf(item.id));
                        context.startActivity(mainScreen);
                    }

                }
            });
            mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            mBuilder.setView(mView);

            final AlertDialog dialog = mBuilder.create();
            dialog.show();
        }


    }

    /**
     * Builds a list menu whose entries depend on two things: whether the gym's module list in
     * preferences has "5", and LoginUtilities.newInquiry. Each tap is routed by comparing the
     * tapped label with the same string resources.
     */
    public void showClientMenu(final int numSocio){
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        // The modules are kept as a JSON string array; a missing key gives null here, and the loop
        // below would then throw.
        String jsonText = sharedPreferences.getString("arrayModulos", null);
        String[] textModulo= gson.fromJson(jsonText, String[].class);
        boolean containsInquiryModule = false;

        // Any "5" in the list enables the extra first option.
        for(String modulo: textModulo){
            if(modulo.equals("5")) containsInquiryModule = true;
        }

        CharSequence[] options;

        // The four cases differ only in the leading option and in whether the fixed fifth option
        // or the dynamic extraOptions names come before Cancel.
        if(containsInquiryModule){
            if(LoginUtilities.newInquiry){
                // Room for 4 fixed entries, n extras and Cancel; e.g. 2 extras give length 7,
                // extras at 4 and 5, Cancel at 6.
                options = new CharSequence[VirtualGymListUsersActivity.extraOptions.size() + 5];
                options[0] = context.getString(R.string.ManagerUtilities_13);
                options[1] = context.getString(R.string.ManagerUtilities_14);
                options[2] = context.getString(R.string.ManagerUtilities_9);
                options[3] = context.getString(R.string.ManagerUtilities_10);
                // Extras start right after the four fixed entries.
                int i = 4;
                for(String name: VirtualGymListUsersActivity.extraOptions){
                    options[i] = name;
                    i++;
                }
                // Cancel goes last, into the slot the +5 size left after the extras.
                options[options.length-1] = context.getString(R.string.cancel_label);
            }else{
                options = new CharSequence[] {
                        context.getString(R.string.ManagerUtilities_13), context.getString(R.string.ManagerUtilities_14), context.getString(R.string.ManagerUtilities_9), context.getString(R.string.ManagerUtilities_10), context.getString(R.string.ManagerUtilities_11) , context.getString(R.string.cancel_label)
                };
            }

        }else{
            if(LoginUtilities.newInquiry){
                // Without the leading option there are 3 fixed entries: n extras fill indices 3 to
                // n+2 and Cancel sits at n+3.
                options = new CharSequence[VirtualGymListUsersActivity.extraOptions.size() + 4];
                options[0] = context.getString(R.string.ManagerUtilities_14);
                options[1] = context.getString(R.string.ManagerUtilities_9);
                options[2] = context.getString(R.string.ManagerUtilities_10);
                int i = 3;
                for(String name: VirtualGymListUsersActivity.extraOptions){
                    options[i] = name;
                    i++;
                }
                options[options.length-1] = context.getString(R.string.cancel_label);
            }else{
                options = new CharSequence[] {
                        context.getString(R.string.ManagerUtilities_14), context.getString(R.string.ManagerUtilities_9), context.getString(R.string.ManagerUtilities_10), context.getString(R.string.ManagerUtilities_11) , context.getString(R.string.cancel_label)
                };

            }

        }

        // Uses the framework AlertDialog with a custom style, not the support one used by the
        // other dialogs.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context,R.style.AlertDialogCustom);
        builder.setTitle(String.format(context.getString(R.string.ManagerUtilities_12),numSocio));

        // Copied to a final variable so the click listener can read the array chosen above.
        final CharSequence[] finalOptions = options;
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Routing is by label text, not by position, because where an option sits changes
                // with the menu layout.
                if (finalOptions[item].equals(context.getString(R.string.ManagerUtilities_13))) {
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        //pode avancar  para o layout da tarefa
                        addTask(numSocio);

                    }
                    else{
                        //obter os tipos de tarefas para o aluno
                        getAllMobileFilters(sharedPreferences, true,numSocio);
                    }
                } else if (finalOptions[item].equals(context.getString(R.string.ManagerUtilities_14))) {
                    //obter plano de treino do aluno:
                    startTrainningPlan(numSocio,"openTrainPlan");
                } else if (finalOptions[item].equals(context.getString(R.string.ManagerUtilities_9))) {
                    Intent trainingPlanHistoryActivity = new Intent(context.getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
                    trainingPlanHistoryActivity.putExtra("numSocio", String.valueOf(numSocio));
                    context.startActivity(trainingPlanHistoryActivity);

                } else if (finalOptions[item].equals(context.getString(R.string.ManagerUtilities_10))) {
                    Intent physicalEvaluationActivity = new Intent(context.getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
                    physicalEvaluationActivity.putExtra("numSocio", String.valueOf(numSocio));
                    context.startActivity(physicalEvaluationActivity);

                } else if (finalOptions[item].equals(context.getString(R.string.ManagerUtilities_11))) {

                    Intent fichaAnamneseActivity  = new Intent(context.getApplicationContext(), VirtualGymFichaAnamneseActivity.class);
                    fichaAnamneseActivity.putExtra("numSocio", String.valueOf(numSocio));
                    context.startActivity(fichaAnamneseActivity);

                } else if (finalOptions[item].equals(context.getString(R.string.cancel_label))) {
                    dialog.dismiss();
                }else if(VirtualGymListUsersActivity.extraOptionsMap.containsKey(finalOptions[item])){
                    Intent fichaAnamneseActivity  = new Intent(context.getApplicationContext(), VirtualGymInquiryHistoryActivity.class);
                    fichaAnamneseActivity.putExtra("numSocio", String.valueOf(numSocio));
                    fichaAnamneseActivity.putExtra("idTipoQuestionario", VirtualGymListUsersActivity.extraOptionsMap.get(finalOptions[item]));
                    fichaAnamneseActivity.putExtra("title", finalOptions[item]);
                    context.startActivity(fichaAnamneseActivity);
                }
            }
        });
        builder.show();
    }

    /**
     * The numSocio extra is only added when it is non-null, so the editor can also be opened with
     * no client.
     */
    public void addTask(Integer numSocio){
        Intent newActivity = new Intent(context, VirtualGymTaskEditorActivity.class);
        newActivity.putExtra("edit", false);
        // The extra is put as an Integer here, while the other activities in this class get
        // numSocio as a String.
        if(numSocio != null) newActivity.putExtra("numSocio",numSocio);
        context.startActivity(newActivity);
    }

    /**
     * Loads the task types this employee may use into VirtualGymTaskEditorActivity's static lists
     * and, when openAddTaskOnSucess is true, opens the task editor once they are loaded. Each path
     * through the callbacks dismisses the progress dialog.
     */
    public void getAllMobileFilters(final SharedPreferences sharedPreferences, final Boolean openAddTaskOnSucess,final Integer numSocio) {
        // Blocking progress dialog; it is dismissed on success, on a non-1 result, on a JSON error
        // and on network failure.
        final ProgressDialog progressDialog= ProgressDialog.show(context, "","A carregar tarefas.\n\nPor favor aguarde...");

        RequestParams params = new RequestParams();
        String nomeGinasio = sharedPreferences.getString("ginasioActual","");
        // Gym ids are stored in preferences under the gym's name, so the current gym name is the
        // key for its id.
        String idGinasio = sharedPreferences.getString(nomeGinasio,"");
        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario", sharedPreferences.getString("numFuncionario", ""));

        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetAllTaskTypeByEmployee");



                    // The static lists are emptied or created before the result is checked, so a
                    // non-1 reply leaves them empty but non-null.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    }else{
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }


                    // Tasks are added only on success; when the flag is not 1 the editor does not
                    // open.
                    if (res == 1) {

                        JSONArray jsonArray = jsonResponse.getJSONArray("getAllTaskTypeByEmployee");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            Integer id = obj.getInt("idTipoTarefa");
                            String desc = obj.getString("descricao");




                            // The permission flags are read into this Filtro and then passed on in
                            // order to TipoTarefa.
                            Filtro filtro = new Filtro(id,desc,true);
                            filtro.addTask = obj.getInt("podeCriar");
                            filtro.editTaskHour = obj.getInt("podeEditar");
                            filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
                            filtro.cancelTask = obj.getInt("podeCancelar");
                            filtro.reopenTask = obj.getInt("podeReabrir");

                            // Each task type has its own list of durations, copied value by value
                            // into an Integer list.
                            JSONArray duracoesAux = obj.getJSONArray("duracoes");
                            ArrayList<Integer> duracoes = new ArrayList<>();

                            for(int j=0;j<duracoesAux.length();j++){
                                duracoes.add(duracoesAux.getInt(j));
                            }

                            // Two lists kept in step: index i of the descriptions list names the
                            // TipoTarefa at index i.
                            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id,desc,obj.getInt("showDateTime"),filtro.addTask,filtro.editTaskHour,filtro.editTaskEmp,filtro.cancelTask,duracoes));
                            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);
                        }

                        // The editor opens only after both lists are filled, so it never starts
                        // with half the task types loaded.
                        if(openAddTaskOnSucess){
                            addTask(numSocio);
                        }
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            // On network failure the lists stay unchanged and only the progress dialog is closed.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
            }
        });



    }


    /**
     * Called by AccessTokenUtilities after the refresh started in getAllEmployees. res 1 means a
     * new token: the stored request is run again. Any other value logs the user out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res==1){
            // Repeats the request only when all the stored parameters are present, then clears
            // them so later token events do not repeat it again.
            if(requestToReload != null && requestToReload==1 && numFuncionarioToReload != null && typeToReload != null){
                getAllEmployees(numFuncionarioToReload,typeToReload);
                // Cleared after the call; if the repeated call fails its status check, it stores
                // the values again before this line runs.
                numFuncionarioToReload=null;
                typeToReload=null;
            }
            requestToReload=null;
        }else {
            // Before going to login, the shared training-plan singleton is dropped so no plan data
            // carries over.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            // The saved password is removed from the same preferences file before the login screen
            // opens.
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "com.ovg_manager", Context.MODE_PRIVATE);

            //Remover Password Guardada
            sharedPreferences.edit().remove("password").commit();

            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing login activity and closes the
            // activities above it in the task; the current one is then finished, which needs the
            // context to be an Activity.
            Intent loginScreen = new Intent(context, VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(loginScreen);

            ((Activity) context).finish();
        }
    }
}
