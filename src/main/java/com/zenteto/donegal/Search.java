/*
 * Provides a tour search screen. The user types a keyword and picks global or nearby search, and
 * the results appear in a list that can be paged with a More button. The search button or the
 * Enter key resets the shared SearchMetadata and calls nextPage, which builds the query URL, shows
 * a spinner and starts SearchParser. That task downloads the reply and SAX-parses it through read,
 * which also fetches and shrinks each tour's intro image. Back on the UI thread it swaps in the
 * static listTour and refreshes SearchAdapter, and tapping a row logs a view with LogViewTask and
 * opens SearchDetail.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.model.SearchMetadata;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.monitor.ProximityMonitor;
import com.zenteto.donegal.utils.Utils;
import com.zenteto.donegal.xmlhandler.TourHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Search extends ListActivity {
   
    /**
     * Shared paging state for the current query. It is replaced on each new search and handed to
     * TourHandler, and onPostExecute reads its page fields to decide whether a More button is
     * needed.
     */
    private static SearchMetadata searchMetadata;
    /**
     * Tours shown by SearchAdapter. Being static, it keeps the last results when the activity is
     * recreated, and onStart uses its size to decide whether to keep the keyboard hidden.
     */
    private static List<Tour> listTour = new ArrayList<Tour>();

    /**
     * Spinner created anew by each nextPage call and dismissed in SearchParser.onPostExecute.
     */
    private ProgressDialog dialog;
    private EditText keyword; 
    protected SearchAdapter adapter;
    Button search;
    Button moreBtn = null;
    /**
     * True when the last page loaded has a successor. onCreate uses it to restore the More button
     * after the activity is rebuilt.
     */
    private static boolean isMore = false; 
    
    private OnClickListener onSearch = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing isMore means a rebuilt activity shows no More button until this query's
            // results report further pages.
            isMore = false;
            // The online check comes before the metadata reset, so tapping search while offline
            // leaves the current paging untouched.
            if(!Utility.isOnline(Search.this)){
                Utility.showMessage(getResources().getString(R.string.networkProblem), Search.this);
                return;
            }
             
            // Replacing the metadata restarts paging, because nextPage requests getPage()+1 of
            // whatever object is stored here.
            searchMetadata = new SearchMetadata();
            nextPage();
            
        }
    };
    
    private class SearchParser extends AsyncTask<String, Integer, Long> {
        // Read off the UI thread, handed to the adapter's listTour in onPostExecute.
        private List<Tour> found = listTour;

        @Override
        protected Long doInBackground(String... args) {
           InputStream stream = null;
           try {                    
                    // args[0] is the URL built by nextPage. An empty URL, left when no search type
                    // is checked, makes this constructor throw, and the catch below handles it.
                    URL url = new URL(args[0]);
                    
                    System.out.println(url);
                    URLConnection conn = url.openConnection();

                    stream = conn.getInputStream();                                 
                   
                    // read wraps any parse failure in IllegalStateException, so a bad reply
                    // reaches the same catch as a network error. In that case found keeps its
                    // starting value, the previous listTour.
                    found = read(stream);
                   
                } catch (Exception e) {
                    e.printStackTrace();
                    // Dialogs belong to the UI thread.
                    runOnUiThread(new Runnable() { public void run() {
                    Utility.showMessage(getResources().getString(R.string.networkProblem), Search.this);
                    }});
                }finally{
                    if(stream!=null){
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            // onPostExecute ignores this value; the tours travel through found instead.
            return -1L;
        }
        /**
         * Updating progress bar
         * */
        @Override
        public void onProgressUpdate(Integer... progress) {
            // setting progress percentage
            dialog.setProgress((progress[0]));
        }
        @Override
        protected void onPostExecute(Long result) {
           // This runs on the UI thread, so the list is swapped before the adapter is notified and
           // getCount and getView read one consistent list.
           listTour = found;
           try {
                // An empty result hides the "More" button and empties the list.
                if(listTour.size()==0){
                    Toast.makeText(getBaseContext(),"No Results ",Toast.LENGTH_LONG).show();
                    moreBtn.setVisibility(View.INVISIBLE);
                    adapter.notifyDataSetInvalidated();
                }else{
                    // Page and total pages come from the shared searchMetadata that TourHandler
                    // was given in read. For example, page 2 of 5 shows More, while page 5 of 5
                    // hides it.
                    if(searchMetadata.getPage()<searchMetadata.getTotalPages()){
                        isMore=true;
                        moreBtn.setVisibility(View.VISIBLE);
                        moreBtn.setOnClickListener(new  OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                nextPage();
                            }
                        });
                    }else{
                        moreBtn.setVisibility(View.INVISIBLE);
                    }                   
                    adapter.notifyDataSetInvalidated();
                    
                }
            } catch (Exception e) {}
            
            // These steps sit after the try, so the spinner is closed and the search button
            // re-enabled even if updating the views throws.
            dialog.dismiss();
            search.setEnabled(true);
        }
    }
    
    
    
    
    /**
     * Parses the reply with a namespace-aware SAX parser into TourHandler, then loads each tour's
     * intro image. It is called from SearchParser.doInBackground, so both the parse and the image
     * requests run off the UI thread.
     */
    private List<Tour> read(InputStream in) {
        SAXParserFactory spf = SAXParserFactory.newInstance();  
        spf.setNamespaceAware(true);
        SAXParser sp;
        TourHandler handler = null;
        try {
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities from the downloaded document
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser does not support these features
            }
            // The handler receives the shared searchMetadata, so paging values parsed from the
            // reply land where onPostExecute and nextPage read them.
            handler = new TourHandler();
            handler.setSearchMetadata(searchMetadata);
            xr.setContentHandler(handler);
            xr.parse(new InputSource(in));
            
        // A failed parse is thrown on, so SearchParser reports a network problem instead of
        // showing part of the page.
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (SAXException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        // This line is reached only after a successful parse, because every catch above throws, so
        // handler is non-null here.
        List<Tour> tours = handler.getTours();
        for(Tour aTour:tours){
            // Images load one after another before the list is returned, so results appear only
            // once every image has been fetched or skipped.
            this.getImage(aTour);
        }
        return tours;
    }   
   
 
    /**
     * Sends a request recording a view of one tour. The body is read only to count its bytes, and
     * the count is logged.
     */
    private class LogViewTask extends AsyncTask<Integer, Integer, Long> { 
        
        @Override
        protected Long doInBackground(Integer... args) {
              
            try {                    
                    URL url = new URL(MessageFormat.format("http://tours.example/GeoTours/ajaxLogTourAction.asp?action=view&tourId={0}&deviceType=android",args[0]));
                    
                    System.out.println(url);
                    URLConnection conn = url.openConnection();

                    // URLConnection reports -1 here when the server gives no length.
                    int lengthOfFile = conn.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(conn.getInputStream());
                   
                    byte data[] = new byte[1024];

                    long total = 0;
                    Thread.sleep(100);
                    int count;
                    while ((count = input.read(data)) != -1){
                        total += count;
                        // publishing the progress....
                        publishProgress((int) total * 100 / lengthOfFile);
                        Thread.sleep(1);
                    } 
                    input.close();
                    return total;
                } catch (Exception e) {
                    return -1l;
                }
        }

        /**
         * This task displays no progress; published values are dropped here.
         */
        @Override
        public void onProgressUpdate(Integer... progress) {
            
        }
        @Override
        protected void onPostExecute(Long result) {
            // result is the byte count, or -1 when the request or the read failed.
            Log.w("Download", "Downloaded " + result + " bytes");
        }
    }
    
    OnEditorActionListener onEditListener = new OnEditorActionListener() {
        
        @Override 
         public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
          // Only the key-down of a hardware or soft Enter that arrives with a KeyEvent triggers a
          // search; its key-up and IME actions sent without an event are ignored.
          if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
              case KeyEvent.KEYCODE_ENTER: 
                  InputMethodManager imm  = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                  // Unlike the search button, which uses nextPage, Enter leaves the keyboard open
                  // when offline and only shows the message.
                  if(!Utility.isOnline(Search.this)){
                      Utility.showMessage(getResources().getString(R.string.networkProblem), Search.this); 
                  }else{
                     
                      imm.hideSoftInputFromWindow(keyword.getWindowToken(),0);
                      // This is the same reset as the search button: the new query restarts paging
                      // from a fresh metadata object.
                      searchMetadata = new SearchMetadata();
                      nextPage();
                  }
                  break;
              default: break;
            }
          }
          // Returning false lets the EditText go on handling the key as it would without this
          // listener.
          return false;
        }
      };

     
    private void pushView(Tour aTour) {
        // The view log runs alongside opening the detail screen, and its result is not awaited.
        new LogViewTask().execute(aTour.getTourId());
        Intent secondview = new Intent(this, SearchDetail.class);
        // This putExtra overload takes only Serializable or Parcelable values, so Tour must stay
        // one of them for SearchDetail to receive it under "key".
        secondview.putExtra("key", aTour);
        startActivity(secondview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.search);
        
        // The adapter reads the static listTour directly, so results kept from before a recreation
        // show at once.
        this.adapter = new SearchAdapter(this,this);
        setListAdapter(this.adapter);
        search = (Button) findViewById(R.id.search_button);
        search.setOnClickListener(onSearch);
        moreBtn = (Button)findViewById(R.id.moreResults);
        keyword = (EditText)findViewById(R.id.keyword);
        keyword.setOnEditorActionListener(onEditListener);

        ProximityMonitor.getInstance().endMonitorTour();
        // Restores the More button from the static flag. Its listener calls nextPage with the
        // searchMetadata still stored.
        if(isMore){
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setOnClickListener(new  OnClickListener() {

                @Override
                public void onClick(View v) {
                    nextPage();
                }
            });
            
        }else{
            moreBtn.setVisibility(View.INVISIBLE);
        }     
    }
    
    @Override
    protected void onStart() {
        // The keyboard is kept hidden only when results are already shown, so an empty screen
        // still lets it appear for typing. The mode is set before super.onStart.
        if(listTour.size()>0){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        super.onStart();
    }
    
    /**
     * Adapter over the static listTour rather than a copy of its own, so onPostExecute only has to
     * replace that list and notify.
     */
    public class SearchAdapter extends BaseAdapter implements ListAdapter{
        

        LayoutInflater inflater;
        int progressInterval;
        Handler messageHandler = new Handler();
        Context context;
        Search search;

        public SearchAdapter(Search aController,Context c){
            this.context = c;
            this.search = aController;
        }
        @Override
        public synchronized void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listTour.size();
        }

        @Override
        public Object getItem(int position){
            // A position outside the list yields null instead of an exception.
            Object o = null;
            try{
                o=listTour.get(position);

            }catch (Exception e) {
            }   

            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call, and convertView is not reused.
            inflater = LayoutInflater.from(context);
            LinearLayout cellLayout = (LinearLayout) inflater.inflate(R.layout.row_tour, null);
            cellLayout.setMinimumWidth(parent.getWidth());
            try {
                Tour tour = listTour.get(position);
                if(tour!=null){
                    TextView field = (TextView)cellLayout.findViewById(R.id.label);
                    field.setText((tour.getName()));                    
                    field.setClickable(false);
                    field = (TextView)cellLayout.findViewById(R.id.labelDesc);
                    
                    // strip HTML tags from the description
                    field.setText((tour.getDesc().replaceAll("<(.|\n)*?>", "")));                   
                    field.setClickable(false);
                    
                    ImageView imageV1 = (ImageView)cellLayout.findViewById(R.id.icon1);
                    imageV1.setVisibility(View.GONE);
                    ImageView imageV = (ImageView)cellLayout.findViewById(R.id.icon);
                    // This is the scaled image that getImage prepared in the background; rows
                    // without one hide the icon.
                    BitmapDrawable bmd = tour.getTempIntro();
                    if(bmd!=null){
                        imageV.setImageDrawable(bmd);
                        imageV.setVisibility(View.VISIBLE);
                    }else{
                        imageV.setVisibility(View.GONE);
                    }                       
                    imageV.setClickable(false);
                    
                }else{
                    // A null tour gives an empty row.
                    cellLayout.removeAllViews();
                }
            }catch(Exception e){
                // Any failure while filling the row, such as a position past the list end, also
                // leaves an empty row instead of propagating.
                cellLayout.removeAllViews();
            }
                
            return cellLayout;
        }

        public boolean isSelectable(int position) {
            return true;
        }



        public boolean areAllItemsSelectable() {
            return true;
        }



        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }
    }
    
    
    
    
    /**
     * ArrayAdapter that shows a Tour's name in R.layout.row. Rows for items that are not tours are
     * inflated but left without text.
     */
    class IconicAdapter<E> extends ArrayAdapter<E> {
        Activity context;

        public IconicAdapter(Activity context, int textViewResourceId,
                List<E> objects) {
            super(context, textViewResourceId, objects);

            this.context = context;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();

            View row = inflater.inflate(R.layout.row, null);

            if(getItem(position) instanceof Tour){
                Tour t = (Tour)getItem(position);
                TextView label = (TextView) row.findViewById(R.id.label);
                label.setText(t.getName());
            }

            return row;
        }
    }
    
    /**
     * Builds the request for page getPage()+1 from the checked radio button and starts
     * SearchParser, so searchMetadata must already be set. A failed check returns before the
     * button is disabled or the spinner shown.
     */
    private void nextPage(){
        String url = "";
        RadioGroup rg = (RadioGroup) findViewById(R.id.types);
        switch (rg.getCheckedRadioButtonId()) {
        case R.id.global:
            // Global search needs a keyword, while nearby search may send an empty one along with
            // the coordinates.
            if(keyword.getText().length()==0){//No keyword empty
                Utility.showMessage(getResources().getString(R.string.enterKeywordForGlobalSearch), this);
                return;
            }
            // Example: if getPage() returns 0 and the keyword is "old town", this asks for
            // page=1&keywords=old+town, since URLEncoder turns spaces into plus signs.
            url = "http://www.tours.example/GeoTours/api/search.asp?deviceType=android&page="+(searchMetadata.getPage()+1)+"&keywords="+URLEncoder.encode(keyword.getText().toString());
            break;
        case R.id.nearby:
            // Uses the last known fix from ProximityMonitor. Without one, the user is asked to
            // enable location and no request is made.
            Location l = ProximityMonitor.getInstance().getLastKnownLocation();
            if(l==null){
                Utility.showMessage(getResources().getString(R.string.enableLocation), this);
                return;
            }
            String urlPattern = "http://www.tours.example/GeoTours/api/search.asp?deviceType=android&page={0}&keywords={1}&lat={2}&lon={3}";            
            // MessageFormat renders these numbers with the default locale's number format, so a
            // latitude, for example, is written with at most three decimal places.
            url = MessageFormat.format(urlPattern, searchMetadata.getPage()+1 , URLEncoder.encode(keyword.getText().toString()),l.getLatitude(),l.getLongitude());
            break;
        // With no type checked, url stays empty and SearchParser's URL constructor fails, which
        // shows the network-problem message.
        default:
            break;
        }
         
        // The button stays disabled until onPostExecute, so a second query cannot start while this
        // one runs.
        search.setEnabled(false);
        InputMethodManager imm  = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keyword.getWindowToken(),0);
        
        dialog = new ProgressDialog(this);
        // The spinner cannot be cancelled, so only onPostExecute closes it.
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.seaching));        
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      
        // show it
        dialog.show();
         SearchParser parser = new SearchParser();
       
        
        parser.execute(url); 
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.submenu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is passed to MenuManager and reported as handled.
        MenuManager.handleMenu(item, this);
        return true;
    }
        
    /**
     * Downloads and scales a tour's intro image once, caching it on the tour with setTempIntro. It
     * runs on SearchParser's background thread by way of read. It skips tours already cached and
     * tours whose image is null or the text "null".
     */
    public void getImage(Tour aTour) {
       if(aTour.getTempIntro()==null){
          
            if (aTour.getIntroImage() != null && !aTour.getIntroImage().equals("null")) {
                Bitmap bitmap = Utility.loadBitmapImageFromWebOperations(aTour.getIntroImage());
                if (bitmap != null) {
                    BitmapDrawable bmd = new BitmapDrawable(bitmap);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int newWidth = 60;
                    int newHeight = 60;
                    
                    // The longer side is set to 60 and the shorter one is computed by Utils. For a
                    // 120x240 image, newHeight stays 60 and scaleHeight is 60/240 = 0.25.
                    if(width<height){
                        newWidth = Utils.calculateHeightS(width, height);
                    }else{
                        newHeight  = Utils.calculateWidthS(width, height);
                    }
                    
                    // calculate the scale
                    float scaleWidth = ((float) newWidth) / width;
                    // The float cast keeps the fraction; integer division would give 0 for any
                    // image larger than the target size.
                    float scaleHeight = ((float) newHeight) / height;
                   
    
                    // createa matrix for the manipulation
                    Matrix matrix = new Matrix();
                    // resize the bit map
                    matrix.postScale(scaleWidth, scaleHeight);
    
                    // recreate the new Bitmap
                    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                      width, height, matrix, true);
                    // make a Drawable from Bitmap to allow to set the Bitmap
                      // to the ImageView, ImageButton or what ever
                      bmd = new BitmapDrawable(resizedBitmap);
                    // Only the resized drawable is stored, replacing the first BitmapDrawable made
                    // from the full image.
                    aTour.setTempIntro(bmd);
                }
            }
        }
    }
    
 
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item comes from SearchAdapter, so it is the tour at that position in the static
        // listTour.
        final Tour aTour = (Tour)this.getListAdapter().getItem(position);
        pushView(aTour);
    }
    
}
