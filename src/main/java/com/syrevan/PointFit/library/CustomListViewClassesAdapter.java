/*
 * Turns one day's class entries into list rows and narrows which entries are shown, by a day key
 * with optional favourites or by a Filter kept in a static field so each new adapter reapplies the
 * last choice. The constructor copies the chosen day's entries into a working list and a full
 * copy. getCount and getView read only the working list; filter(Filter) rebuilds it from the full
 * copy, while filter(int, boolean) rebuilds it from the whole day map. getView fills each row with
 * times, teacher, capacities and reservation text, then sizes up to three counter boxes to one
 * shared width and moves the live box to a second line when the row is too narrow. Clicks on the
 * info and favoritos icons are passed back to the owning activity.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymListClassesActivity;
import com.syrevan.PointFit.VirtualGymListClassesActivity.ClassesItem;
import com.syrevan.PointFit.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.PointFit.lazyImages.ImageLoaderImageProf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public class CustomListViewClassesAdapter extends BaseAdapter {

    /**
     * Entries currently shown; getCount and getView both index into this list, so every filter
     * method must replace or refill it and then call notifyDataSetChanged.
     */
    ArrayList<ClassesItem> items = new ArrayList<ClassesItem>();
    /**
     * The constructor's day entries, never changed by filtering; filter(Filter) always starts
     * again from this list.
     */
    ArrayList<ClassesItem> allItems = new ArrayList<ClassesItem>();
    LayoutInflater inflater;
    Context context;
    public ImageLoaderImageProf imageLoader;
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    /**
     * Whole map of entries keyed by a day string; filter(int, boolean) looks up the key "" +
     * position here.
     */
    LinkedHashMap<String, ArrayList<ClassesItem>> arraylist;
    VirtualGymListClassesActivity virtualGymListClassesActivity;
    int position;
    /**
     * Static, so it is shared by every instance: set by filter(Filter) and reapplied in each later
     * constructor.
     */
    public static VirtualGymListClassesActivity.Filter filter;

    /**
     * The dia key must be present in the map: get returns null for a missing key and
     * ArrayList.addAll(null) throws NullPointerException.
     */
    public CustomListViewClassesAdapter(Context context, LinkedHashMap<String, ArrayList<ClassesItem>> items, String dia, VirtualGymListClassesActivity virtualGymListClassesActivity) {
        this.items.addAll(items.get(dia));
        this.allItems.addAll(items.get(dia));
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.virtualGymListClassesActivity = virtualGymListClassesActivity;
        arraylist = items;
        imageLoader = new ImageLoaderImageProf(context.getApplicationContext());

        // Reapplies the last chosen Filter so an adapter built for another day starts already
        // narrowed the same way.
        if(this.filter!=null){
            this.filter(filter);
        }
    }


    private int lastPosition = -1;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final ClassesItem item = items.get(position);
        View vi = convertView;

        // A recycled row keeps whatever its views showed for an earlier item, so the code below
        // sets their text and visibility again on each call.
        if (convertView == null)
            vi = inflater.inflate(R.layout.item_list_class, null);

        RelativeLayout layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
        final ImageView imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
        final TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
        TextView itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);
        TextView itemProfessor = (TextView) vi.findViewById(R.id.itemProfessor);
        TextView itemTextViewSequence = (TextView) vi.findViewById(R.id.itemTextViewSequence);
        ImageView itemImageViewModalidade = (ImageView) vi.findViewById(R.id.itemImageViewModalidade);
        ImageView fotoProfs = (ImageView) vi.findViewById(R.id.fotoProf);

        // professorResponsavel must look like "Name - 007": index 1 is the number, and
        // Integer.parseInt drops leading zeros, giving an image path ending in "/7.jpg". Without "
        // - " the index throws ArrayIndexOutOfBoundsException.
        String numFunc = item.professorResponsavel.split(" - ")[1];
        String imageUrl = "https://storage.example/images/users/employees/" + Integer.parseInt(numFunc) + ".jpg";
        imageLoader.DisplayImage(imageUrl, fotoProfs);

        itemImageViewModalidade.setImageBitmap(item.getImagem());




        ImageView itemImageViewInfo = (ImageView) vi.findViewById(R.id.itemImageViewInfo);
        ImageView itemImageViewFavoritos = (ImageView) vi.findViewById(R.id.itemImageViewFavoritos);
        final TextView itemPreReservas = (TextView) vi.findViewById(R.id.itemPreReservas);

        txtTitle.setText(item.nomeAtividade);

        // Start time is read as HH:mm:ss and duracao is added in minutes: hora "18:30:00" with
        // duracao "45" shows "place | 18:30 - 19:15". If parsing fails, the text keeps its
        // previous value.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
        final SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("HH:mm");
        Date horaInicio;
        try {
            horaInicio = DATE_FORMAT.parse(item.hora);
            Calendar cal = Calendar.getInstance();
            cal.setTime(horaInicio);
            cal.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
            Date horaFim = cal.getTime();

            String aux = item.localAtividade + " | " + DATE_FORMAT2.format(horaInicio) + " - " + DATE_FORMAT2.format(horaFim);
            itemTextViewData.setText(aux);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        final TextView textViewTipoOnline = (TextView) vi.findViewById(R.id.textViewTipoOnline);
        // If lotacaoTotalOnline is not a number, the online tag is hidden here. The live reserves
        // box further down follows this tag's visibility.
        try{
            if(Integer.parseInt(item.lotacaoTotalOnline) == 0){
                textViewTipoOnline.setVisibility(View.GONE);
            }else{
                textViewTipoOnline.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            textViewTipoOnline.setVisibility(View.GONE);
        }

        // Same rule for lotacaoTotal: zero or a non-number hides the presential tag, and the
        // reserves box further down follows this tag.
        final TextView textViewTipoPres = (TextView) vi.findViewById(R.id.textViewTipoPres);
        try{
            if(Integer.parseInt(item.lotacaoTotal) == 0){
                textViewTipoPres.setVisibility(View.GONE);
            }else{
                textViewTipoPres.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            textViewTipoPres.setVisibility(View.GONE);
        }


        itemPreReservas.setVisibility(View.VISIBLE);

        // Only the part before " - " of professorResponsavel goes into the formatted teacher line.
        itemProfessor.setText(String.format(context.getString(R.string.classes_adapter_1), item.professorResponsavel.split(" - ")[0]));
        // Shows totalReservas over lotacao, for example "12/20".
        itemTextViewSequence.setText(item.totalReservas + "/" + item.lotacao);

        // In mode 0 there are three cases: none made, all made ones picked up (levantadas equals
        // efetuadas), or some pending, for example efetuadas "5" and levantadas "3" pass 5 and 3
        // to the format. A negative efetuadas matches no branch and leaves the text from an
        // earlier item.
        if (virtualGymListClassesActivity.modoPreReserva == 0) {

            if (Integer.parseInt(item.totalPreReservasEfetuadas) == 0) {
                itemPreReservas.setText(R.string.classes_adapter_2);
            } else if (Integer.parseInt(item.totalPreReservasLevantadas) == Integer.parseInt(item.totalPreReservasEfetuadas)) {
                itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_3), item.totalPreReservasEfetuadas));

            } else if (Integer.parseInt(item.totalPreReservasEfetuadas) > 0) {
                itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_4), item.totalPreReservasEfetuadas, item.totalPreReservasLevantadas));

            }
        } else {

            // In any other mode only the number made is shown, or a fixed text when it is zero.
            if (Integer.parseInt(item.totalPreReservasEfetuadas) == 0) {
                itemPreReservas.setText(R.string.classes_adapter_6);
            } else {
                itemPreReservas.setText(String.format(context.getString(R.string.classes_adapter_7), item.totalPreReservasEfetuadas));
            }


        }

        // A non-empty message replaces whatever pre-reservation text was set just above, so this
        // check must stay after those branches.
        if (!item.message.equals("")) {
            itemPreReservas.setText(item.message);
        }


        // The drawable name is built from the lowercased code, for example code "B" looks up
        // "level_b"; getIdentifier returns 0 when no drawable has that name.
        int resID2 = context.getResources().getIdentifier("level_" + item.code.toLowerCase(), "drawable", context.getPackageName());
        imageExercise.setImageResource(resID2);


        itemImageViewFavoritos.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                virtualGymListClassesActivity.startHistoryChartsDetails(item);
            }


        });


        itemImageViewInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the place and time text as currently displayed, so after a parse failure
                // the activity gets whatever that view already held.
                virtualGymListClassesActivity.startInfo(item, itemTextViewData.getText().toString());
            }
        });


        LinearLayout relativeLayoutLiveReserves = (LinearLayout) vi.findViewById(R.id.relativeLayoutLiveReserves);
        LinearLayout relativeLayoutPreReserves = (LinearLayout) vi.findViewById(R.id.relativeLayoutPreReserves);
        LinearLayout relativeLayoutReserves = (LinearLayout) vi.findViewById(R.id.relativeLayoutReserves);
        TextView itemTextViewLiveReserves = (TextView) vi.findViewById(R.id.itemTextViewLiveReserves);
        TextView itemTextViewPreReserves = (TextView) vi.findViewById(R.id.itemTextViewPreReserves);
        TextView itemTextViewReserves = (TextView) vi.findViewById(R.id.itemTextViewReserves);

        // Depends on the online tag's visibility set earlier in this method, so this step must run
        // after that tag logic.
        if (textViewTipoOnline.getVisibility() == View.GONE) {
            itemTextViewLiveReserves.setVisibility(View.GONE);
            relativeLayoutLiveReserves.setVisibility(View.GONE);
        } else {
            itemTextViewLiveReserves.setVisibility(View.VISIBLE);
            relativeLayoutLiveReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder liveCount = new SpannableStringBuilder();
            // Two leading spaces come before the count, for example "  3/10".
            liveCount.append("  ").append(item.totalReservasOnline).append("/").append(item.lotacaoTotalOnline);
            itemTextViewLiveReserves.setText(liveCount);
        }
        if (textViewTipoPres.getVisibility() == View.GONE) {
            itemTextViewReserves.setVisibility(View.GONE);
            relativeLayoutReserves.setVisibility(View.GONE);
        } else {
            itemTextViewReserves.setVisibility(View.VISIBLE);
            relativeLayoutReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder reservesCount = new SpannableStringBuilder();
            reservesCount.append("  ").append(item.totalReservas).append("/").append(item.lotacaoTotal);
            itemTextViewReserves.setText(reservesCount);
        }
        // Unlike the two tags, this parse is not inside a try, so a non-numeric
        // lotacaoTotalPreReservas throws NumberFormatException out of getView.
        if (Integer.parseInt(item.lotacaoTotalPreReservas) <= 0) {
            itemTextViewPreReserves.setVisibility(View.GONE);
            relativeLayoutPreReserves.setVisibility(View.GONE);
        } else {
            itemTextViewPreReserves.setVisibility(View.VISIBLE);
            relativeLayoutPreReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder preReservesCount = new SpannableStringBuilder();
            preReservesCount.append("  ").append(item.totalPreReservas).append("/").append(item.lotacaoTotalPreReservas);
            itemTextViewPreReserves.setText(preReservesCount);
        }

        // Widths go back to WRAP_CONTENT before measuring, because a recycled row may still hold
        // text widths stretched in an earlier call, which would inflate the measured box widths.
        final LinearLayout.LayoutParams itemTextViewLiveReservesParam = (LinearLayout.LayoutParams) itemTextViewLiveReserves.getLayoutParams();
        itemTextViewLiveReservesParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewLiveReserves.setLayoutParams(itemTextViewLiveReservesParam);

        final LinearLayout.LayoutParams itemTextViewPreReservesParam = (LinearLayout.LayoutParams) itemTextViewPreReserves.getLayoutParams();
        itemTextViewPreReservesParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewPreReserves.setLayoutParams(itemTextViewPreReservesParam);

        final LinearLayout.LayoutParams itemTextViewReservesParam = (LinearLayout.LayoutParams) itemTextViewReserves.getLayoutParams();
        itemTextViewReservesParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewReserves.setLayoutParams(itemTextViewReservesParam);

        RelativeLayout.LayoutParams params;

        int visibleLabels = 0;
        int wRelativeLayoutLiveReserves = 0;
        int wRelativeLayoutPreReserves = 0;
        int wRelativeLayoutReserves = 0;

        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth gives each box's natural
        // width; only visible boxes are measured and counted.
        if (relativeLayoutLiveReserves.getVisibility() == View.VISIBLE) {
            relativeLayoutLiveReserves.measure(0, 0);
            wRelativeLayoutLiveReserves = relativeLayoutLiveReserves.getMeasuredWidth();
            visibleLabels++;
        }

        if (relativeLayoutPreReserves.getVisibility() == View.VISIBLE) {
            relativeLayoutPreReserves.measure(0, 0);
            wRelativeLayoutPreReserves = relativeLayoutPreReserves.getMeasuredWidth();
            visibleLabels++;
        }

        if (relativeLayoutReserves.getVisibility() == View.VISIBLE) {
            relativeLayoutReserves.measure(0, 0);
            wRelativeLayoutReserves = relativeLayoutReserves.getMeasuredWidth();
            visibleLabels++;
        }

        // Sets the default right-to-left chain: pre-reserves box, reserves box to its left, live
        // box to the left of that. removeRule exists only from API 17, so older devices keep any
        // rule already set.
        params = (RelativeLayout.LayoutParams) relativeLayoutReserves.getLayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        params.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutPreReserves);

        relativeLayoutReserves.setLayoutParams(params);


        params = (RelativeLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutReserves);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.BELOW);
        }

        relativeLayoutLiveReserves.setLayoutParams(params);

        // Give every visible label the same width: the widest one, or a third of the available width
        if (visibleLabels != 0) {
            // Starts from the widest natural box width; hidden boxes contribute 0.
            int maxWidth = 0;

            if (wRelativeLayoutLiveReserves > maxWidth)
                maxWidth = wRelativeLayoutLiveReserves;
            if (wRelativeLayoutPreReserves > maxWidth)
                maxWidth = wRelativeLayoutPreReserves;
            if (wRelativeLayoutReserves > maxWidth)
                maxWidth = wRelativeLayoutReserves;


            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Example at density 3 (10dp = 30px) on a 1080px screen: w = 1080 - 60 = 1020, and
            // supportPix = (1020 - 60) / 3 = 320, so boxes narrower than 320px are all widened to
            // 320.
            int w = displayMetrics.widthPixels;
            w = w - LayoutUtilities.dp2px(context, 10) - LayoutUtilities.dp2px(context, 10);

            int supportPix = (w - LayoutUtilities.dp2px(context, 10) - LayoutUtilities.dp2px(context, 10)) / 3;

            if (supportPix > maxWidth)
                maxWidth = supportPix;

            // Each text view grows by the gap between its box and maxWidth so the whole box
            // reaches maxWidth; for a hidden box the measured width is 0, so its text view grows
            // by the full maxWidth while staying hidden.
            final int diff = (maxWidth - wRelativeLayoutLiveReserves);
            itemTextViewLiveReserves.measure(0, 0);
            itemTextViewLiveReservesParam.width = itemTextViewLiveReserves.getMeasuredWidth() + diff;
            itemTextViewLiveReserves.setLayoutParams(itemTextViewLiveReservesParam);

            final int diff2 = (maxWidth - wRelativeLayoutPreReserves);
            itemTextViewPreReserves.measure(0, 0);
            itemTextViewPreReservesParam.width = itemTextViewPreReserves.getMeasuredWidth() + diff2;
            itemTextViewPreReserves.setLayoutParams(itemTextViewPreReservesParam);

            final int diff3 = (maxWidth - wRelativeLayoutReserves);
            itemTextViewReserves.measure(0, 0);
            itemTextViewReservesParam.width = itemTextViewReserves.getMeasuredWidth() + diff3;
            itemTextViewReserves.setLayoutParams(itemTextViewReservesParam);


            // Example with the numbers above: 3 × 320 + 60 = 1020, not greater than w, so the row
            // stays on one line; a widest box of 400 gives 1260 > 1020 and the live box moves
            // down.
            int currentwidth = maxWidth * visibleLabels + LayoutUtilities.dp2px(context, 10) + LayoutUtilities.dp2px(context, 10);

            if (currentwidth > w) {
                // Fresh params drop every earlier rule, placing the live box under the
                // pre-reserves box against the right edge.
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.BELOW, R.id.relativeLayoutPreReserves);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params2.removeRule(RelativeLayout.LEFT_OF);
                }
                relativeLayoutLiveReserves.setLayoutParams(params2);
            }

            // With the pre-reserves box hidden there is nothing to sit left of, so the next box is
            // pinned to the right edge: the reserves box if it is shown, otherwise the live box.
            if (relativeLayoutPreReserves.getVisibility() == View.GONE) {

                if (relativeLayoutReserves.getVisibility() == View.GONE) {
                    params = (RelativeLayout.LayoutParams) relativeLayoutLiveReserves.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.removeRule(RelativeLayout.LEFT_OF);
                    }
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    relativeLayoutLiveReserves.setLayoutParams(params);
                } else {
                    params = (RelativeLayout.LayoutParams) relativeLayoutReserves.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        params.removeRule(RelativeLayout.LEFT_OF);
                    }
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    relativeLayoutReserves.setLayoutParams(params);
                }
            }
        }


        return vi;
    }

    /**
     * This replaces items with a copy of the map's list for the position key. When fav is true,
     * only entries with favoritos "1" are kept. It does not touch allItems
     * or the static filter, so a later filter(Filter) rebuilds from the constructor's day and not
     * from this position.
     */
    public void filter(int position, boolean fav) {
        items = new ArrayList<ClassesItem>();
        this.position = position;
        if (!fav) {
            // The key is the position as a string, for example 3 gives "3"; a missing key makes
            // get return null and the copy throws NullPointerException.
            items = new ArrayList<ClassesItem>(this.arraylist.get("" + this.position));
        } else {
            int j = this.arraylist.get("" + this.position).size();
            for (int i = 0; i < j; i++) {
                // favoritos is compared with equals("1"), so a null favoritos throws and any other
                // value drops the entry.
                if (this.arraylist.get("" + this.position).get(i).favoritos.equals("1")) {
                    items.add(this.arraylist.get("" + this.position).get(i));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the filter in the shared static before rebuilding, so later adapters reapply it;
     * rebuilding from allItems discards any day or favourites narrowing made by filter(int,
     * boolean).
     */
    public void filter(VirtualGymListClassesActivity.Filter filter) {
        CustomListViewClassesAdapter.filter = filter;
        this.items.clear();
        for (ClassesItem ci : this.allItems) {
            if(this.checkCustomFilter(ci, filter))
                this.items.add(ci);
        }
        notifyDataSetChanged();
    }
    
    /**
     * A null filter or id 0 keeps every entry. id 1 keeps entries with non-zero lotacaoTotal, id 2
     * keeps entries with non-zero lotacaoTotalOnline, and any other id keeps only entries whose
     * id_AtividadesGrupo matches idAux by !=; for example id 2 with lotacaoTotalOnline "0" gives
     * false. A non-numeric capacity here throws instead of being caught as in getView.
     */
    public boolean checkCustomFilter(ClassesItem item, VirtualGymListClassesActivity.Filter filter){
    	boolean valido = true;
        //0 - Todas as atividades | 1 - Em sala | 2 - Online | outros - atividade de grupo filter.idAux
    	if(filter!=null && filter.id!=0){
    		// 1 - Em sala
    		if(filter.id == 1 && Integer.parseInt(item.lotacaoTotal)!=0){
    			valido = true;
    		}else{
    			if(filter.id == 1 && Integer.parseInt(item.lotacaoTotal)==0){
            		valido = false;
            	}else{
            		if(filter.id == 2 && Integer.parseInt(item.lotacaoTotalOnline)!=0){
            			valido = true;
            		}else{
            			if(filter.id == 2 && Integer.parseInt(item.lotacaoTotalOnline)==0){
            				valido = false;
            			}else{
            				// Reached only for ids other than 0, 1 and 2.
            				if(item.id_AtividadesGrupo != filter.idAux){
                				valido = false;
                			}
            			}
            		}
            	}
    		}    		    		
    	}
    	return valido;
    }

}
