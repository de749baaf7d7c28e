/*
 * Reads GPX track files bundled in the app's assets, takes the latitude and longitude of every
 * trkpt element, and reports points and a bounding box to an IMap listener. When the task runs,
 * doInBackground calls printAllGPX. That method parses each file in turn and calls the listener's
 * Boolean overload once per file, picking the bounds by comparing the current date with fixed
 * dates. onPostExecute forwards the points field and bounds through the other overload, but only
 * when points is non-null, and only getAllCoordinatesGPX and getCoordinatesGPXbyDay assign points.
 * Every file read goes through the application's AssetManager.
 */
package pt.aldalor.sam_brasil.map;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class GetGPXFileAsync extends AsyncTask<Void, Void, Void> {
    /**
     * Bounding box over the points field. It is set by getAllCoordinatesGPX or
     * getCoordinatesGPXbyDay and sent from onPostExecute.
     */
    private LatLngBounds bounds;
    /**
     * Bounding box that printAllGPX passes to the listener. It is never reset between files, so an
     * iteration whose date branch does not assign it passes on the previous file's box, or null if
     * nothing has set it yet.
     */
    private LatLngBounds gpxBounds;
    /**
     * Points for onPostExecute. It stays null until one of the two private loaders fills it, and
     * while it is null onPostExecute skips the callback.
     */
    private List<LatLng> points;
    /**
     * Every trkpt from every file printAllGPX has read so far in the current call, in file order.
     * The cumulative bounds are built from this list.
     */
    private List<LatLng> totalpointsInGPX;
    /**
     * Points of the file printAllGPX is currently parsing. It is replaced on each iteration and is
     * left empty when parsing fails.
     */
    private List<LatLng> pointsInGPX;
    /**
     * First trkpt of the file chosen by getCoordinatesGPXbyDay.
     */
    private LatLng inicialFocus;

    private IMap listener = null;
    /**
     * Used only to reach the application's AssetManager.
     */
    private Activity context;
    public GetGPXFileAsync(IMap listener,Activity context){
        this.listener = listener;
        this.context = context;
    }

    /**
     * Runs on the AsyncTask worker thread. It parses etapa0.gpx through etapa10.gpx, because
     * printAllGPX walks from 0 to its argument inclusive.
     */
    protected Void doInBackground(Void... voids) {

        printAllGPX(10);

        return null;
    }

    /**
     * Runs after doInBackground finishes and passes points and bounds on only when points is
     * non-null.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(points!=null){
            listener.putGPXPointsinMap(points, bounds);
        }
    }

    /**
     * Walks file indexes 0 to size inclusive, parsing each asset and calling the listener once per
     * index, even when the file could not be opened or parsed. The date held in dat decides which
     * bounds go with each call: a box over all points read so far, a box over one file on the day
     * tied to that file's index, or the unchanged previous box.
     */
    public void printAllGPX(int size) {
        InputStream istr = null;
        // Read once before the loop so every file is judged against the same instant.
        Date dat = new Date();
        // Reset on each call so the cumulative bounds cover only files read in this call.
        totalpointsInGPX = new ArrayList<>();

        // The bound is inclusive: size 10 gives 11 iterations, i = 0 to 10.
        for(int i = 0;i<=size;i++)
        {
            AssetManager assetManager = context.getApplicationContext().getAssets();
            String etapa = "";

            // Each index from 0 to 10 yields etapa<i>.gpx. For an index above 10 no branch
            // matches, etapa stays empty, and the open below fails.
            if(i == 0) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 1) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 2) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 3) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 4) {
                etapa = "etapa"+i+".gpx";
            }

            if(i == 5) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 6) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 7) {
                etapa = "etapa"+i+".gpx";
            }

            if(i == 8) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 9) {
                etapa = "etapa"+i+".gpx";
            }
            if(i == 10) {
                etapa = "etapa"+i+".gpx";
            }

            // When opening fails, istr is null and the BufferedInputStream wraps null. Parsing
            // then throws inside the try below, the exception is printed, and the listener is
            // still called.
            try {
                istr = assetManager.open(etapa);
            } catch (IOException e) {
                e.printStackTrace();
                istr = null;
            }

            pointsInGPX = null;

            try {
                // Assigned before parsing, so a file that fails to parse leaves an empty list
                // rather than the previous file's points.
                pointsInGPX = new ArrayList<>();

                // parse file
                BufferedInputStream bis;

                bis = new BufferedInputStream(istr);

                // A new factory and builder are made for each file. With default settings
                // namespaces are not resolved, so the trkpt tag name is matched literally.
                DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = dbF.newDocumentBuilder();

                Document doc = parser.parse(bis);
                Element element = doc.getDocumentElement();

                // getElementsByTagName searches all descendants, so trkpt elements in every track
                // segment are collected in document order.
                NodeList allPoints = element.getElementsByTagName("trkpt");
                for (int f = 0; f < allPoints.getLength(); f++) {
                    NamedNodeMap nodeMap = allPoints.item(f).getAttributes();
                    // A trkpt without a lat or lon attribute makes getNamedItem return null and
                    // throws, ending this file's parsing. Text that is not a number throws
                    // NumberFormatException in the same way.
                    pointsInGPX.add(new LatLng(Double.parseDouble(nodeMap.getNamedItem("lat").getTextContent()), Double.parseDouble(nodeMap.getNamedItem("lon").getTextContent())));
                    // The same coordinates are added again to the running list that spans all
                    // files.
                    totalpointsInGPX.add(new LatLng(Double.parseDouble(nodeMap.getNamedItem("lat").getTextContent()), Double.parseDouble(nodeMap.getNamedItem("lon").getTextContent())));
                }

                List<Double> lat = new ArrayList<>();
                List<Double> lon = new ArrayList<>();

                // Before a fixed cutoff date, each iteration sets the box over totalpointsInGPX,
                // so the call for index i covers files 0 to i.
                if (dat.before(new SimpleDateFormat("yyyy:MM:dd").parse("2018:08:01"))) {
                    for (int f = 0; f < totalpointsInGPX.size(); f++) {
                        lat.add(totalpointsInGPX.get(f).latitude);
                        lon.add(totalpointsInGPX.get(f).longitude);
                    }
                    // The southwest corner takes the minimum latitude and longitude and the
                    // northeast corner the maximum, which keeps southwest latitude no greater than
                    // northeast latitude as LatLngBounds requires. Example: points (10, 20) and
                    // (12, 18) give southwest (10, 18) and northeast (12, 20). An empty list makes
                    // Collections.max throw NoSuchElementException, which is caught below.
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                }

                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:01")) {
                    // On each listed day, only one index computes bounds, from that file's own
                    // points. Lower indexes keep gpxBounds as it was, null if never set, and
                    // higher indexes keep the chosen file's box. Days are compared without the
                    // year, but only dates from the cutoff onward reach this chain.
                    if(i == 0) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }
                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:02")) {
                    if(i == 1) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }
                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:03")) {
                    if(i == 2) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }
                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:04")) {
                    if(i == 3) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }

                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:05")) {
                    if(i == 4) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }

                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:06")) {
                    if(i == 5) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }
                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:07")) {
                    // This day alone in the chain uses the cumulative box over all files read so
                    // far, like the branch before the cutoff. The per-file days on either side of
                    // it map to indexes 5 and 6.
                    for(int f = 0; f < totalpointsInGPX.size(); f++){
                        lat.add(totalpointsInGPX.get(f).latitude);
                        lon.add(totalpointsInGPX.get(f).longitude);
                    }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin,southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                }

                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:08")) {
                    if(i == 6) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }



                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:09")) {
                    if(i == 7) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }

                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:10")) {
                    if(i == 8) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }

                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:11")) {
                    if(i == 9) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }

                else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:12")) {
                    if(i == 10) {
                        for (int f = 0; f < pointsInGPX.size(); f++) {
                            lat.add(pointsInGPX.get(f).latitude);
                            lon.add(pointsInGPX.get(f).longitude);
                        }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                    }
                }



                else if (dat.after(new SimpleDateFormat("yyyy:MM:dd").parse("2018:08:12"))) {
                    // After a second fixed date the cumulative box is used again. The day strings
                    // are tested first, so in a later year a listed day still picks its single
                    // file.
                    for(int f = 0; f < totalpointsInGPX.size(); f++){
                        lat.add(totalpointsInGPX.get(f).latitude);
                        lon.add(totalpointsInGPX.get(f).longitude);
                    }
                    double northEastLatMax = Collections.max(lat);
                    double northEastLonMax = Collections.max(lon);
                    double southWestLatMin = Collections.min(lat);
                    double southWestLonMin = Collections.min(lon);
                    gpxBounds = new LatLngBounds(new LatLng(southWestLatMin,southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));
                }

            } catch (Exception e) {
                // Any failure in opening, parsing or computing bounds for this file ends up here,
                // and the loop continues with the next index.
                e.printStackTrace();
            } finally {
                // The asset stream is closed whether the file parsed or not.
                try { if (istr != null) istr.close(); } catch (IOException e) { e.printStackTrace(); }
            }

        // Called once per index from inside doInBackground. It passes true as the flag, the
        // current gpxBounds (possibly null or left from an earlier file) and this file's points
        // (empty if parsing failed).
        listener.putGPXPointsinMap(true, gpxBounds,pointsInGPX);
        }
    }

    //Mostra todas os etapas do app
    private void getAllCoordinatesGPX() {
        // Concatenates the trkpt points of etapa1.gpx through etapa10.gpx, in that order, into
        // points and sets bounds to the box around all of them. Everything sits in one try, so a
        // failure in any file stops the method: bounds keeps its prior value and points holds what
        // was read before the failure.
        InputStream istr = null;
        points = null;

        try {
            AssetManager assetManager = context.getApplicationContext().getAssets();
            points = new ArrayList<>();
            String etapa = "";

            // Index i maps to etapa(i+1).gpx, so ten files are read, whereas printAllGPX starts at
            // etapa0.gpx.
            for (int i = 0; i < 10; i++) {
                if (i == 0) {
                    etapa = "etapa1.gpx";
                }
                if (i == 1) {
                    etapa = "etapa2.gpx";
                }
                if (i == 2) {
                    etapa = "etapa3.gpx";
                }
                if (i == 3) {
                    etapa = "etapa4.gpx";
                }
                if (i == 4) {
                    etapa = "etapa5.gpx";
                }
                if (i == 5) {
                    etapa = "etapa6.gpx";
                }
                if (i == 6) {
                    etapa = "etapa7.gpx";
                }
                if (i == 7) {
                    etapa = "etapa8.gpx";
                }
                if (i == 8) {
                    etapa = "etapa9.gpx";
                }
                if (i == 9) {
                    etapa = "etapa10.gpx";
                }

                // A failed open only prints the error. On the first file istr stays null, which
                // makes parse throw and end the method.
                try {
                    istr = assetManager.open(etapa);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = dbF.newDocumentBuilder();

                // parse file
                BufferedInputStream bis = new BufferedInputStream(istr);

                Document doc = parser.parse(bis);
                Element element = doc.getDocumentElement();

                NodeList allPoints = element.getElementsByTagName("trkpt");
                for (int f = 0; f < allPoints.getLength(); f++) {
                    NamedNodeMap nodeMap = allPoints.item(f).getAttributes();
                    points.add(new LatLng(Double.parseDouble(nodeMap.getNamedItem("lat").getTextContent()), Double.parseDouble(nodeMap.getNamedItem("lon").getTextContent())));
                }
            }
            List<Double> lat = new ArrayList<>();
            List<Double> lon = new ArrayList<>();

            // Latitudes and longitudes are collected separately so the southwest corner can pair
            // the smallest latitude with the smallest longitude, even when they come from
            // different points.
            for (int i = 0; i < points.size(); i++) {
                lat.add(points.get(i).latitude);
                lon.add(points.get(i).longitude);
            }

                double northEastLatMax = Collections.max(lat);
                double northEastLonMax = Collections.max(lon);


                double southWestLatMin = Collections.min(lat);
                double southWestLonMin = Collections.min(lon);

                bounds = new LatLngBounds(new LatLng(southWestLatMin,southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //Mostra app por dias
    private void getCoordinatesGPXbyDay() {
        // Picks a single file from the current month and day, parses its trkpt points into points,
        // records the first as inicialFocus and sets bounds around them. A day that matches no
        // branch and is not after the fixed date leaves etapas null, so nothing is read and points
        // stays null.
        InputStream istr = null;
        points = null;
        String[] etapas = null;
        Date dat = new Date();

        try {
            // Days are compared without the year. The chain skips one day in its sequence, and the
            // file numbers continue consecutively past that gap. Any later date that matches no
            // listed day falls through to etapa10.gpx.
            if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:02")) {
                etapas = new String[] {"etapa1.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:03")) {
                etapas = new String[] {"etapa2.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:04")) {
                etapas = new String[] {"etapa3.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:05")) {
                etapas = new String[] {"etapa4.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:06")) {
                etapas = new String[] {"etapa5.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:08")) {
                etapas = new String[] {"etapa6.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:09")) {
                etapas = new String[] {"etapa7.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:10")) {
                etapas = new String[] {"etapa8.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:11")) {
                etapas = new String[] {"etapa9.gpx"};
            }
            else if ((new SimpleDateFormat("MM:dd")).format(dat).equals("08:12")) {
                etapas = new String[] {"etapa10.gpx"};
            }
            else if (dat.after(new SimpleDateFormat("yyyy:MM:dd").parse("2018:08:12"))) {
                etapas = new String[] {"etapa10.gpx"};
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Skipping on null means days outside the chain produce no points and no bounds.
        if (etapas != null) {
            try {
                String etapa = "";
                AssetManager assetManager = context.getApplicationContext().getAssets();


                // Keeps the last element. Every array built above has one entry, so that entry is
                // the file opened.
                for (int i = 0; i != etapas.length; i++) {
                    etapa = etapas[i];
                }

                try {
                    istr = assetManager.open(etapa);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = dbF.newDocumentBuilder();

                // parse file
                BufferedInputStream bis = new BufferedInputStream(istr);

                Document doc = parser.parse(bis);
                Element element = doc.getDocumentElement();

                NodeList allPoints = element.getElementsByTagName("trkpt");
                points = new ArrayList<>();
                for (int f = 0; f < allPoints.getLength(); f++) {
                    NamedNodeMap nodeMap = allPoints.item(f).getAttributes();
                    // The first trkpt in document order becomes inicialFocus. A file with no trkpt
                    // leaves it unchanged, and Collections.max then throws on the empty list; the
                    // catch below handles it and bounds is left untouched.
                    if (f == 0) {
                        inicialFocus = new LatLng(Double.parseDouble(nodeMap.getNamedItem("lat").getTextContent()), Double.parseDouble(nodeMap.getNamedItem("lon").getTextContent()));
                    }
                    points.add(new LatLng(Double.parseDouble(nodeMap.getNamedItem("lat").getTextContent()), Double.parseDouble(nodeMap.getNamedItem("lon").getTextContent())));
                }
                List<Double> lat = new ArrayList<>();
                List<Double> lon = new ArrayList<>();

                for (int i = 0; i < points.size(); i++) {
                    lat.add(points.get(i).latitude);
                    lon.add(points.get(i).longitude);
                }

                double northEastLatMax = Collections.max(lat);
                double northEastLonMax = Collections.max(lon);


                double southWestLatMin = Collections.min(lat);
                double southWestLonMin = Collections.min(lon);

                bounds = new LatLngBounds(new LatLng(southWestLatMin, southWestLonMin), new LatLng(northEastLatMax, northEastLonMax));


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
