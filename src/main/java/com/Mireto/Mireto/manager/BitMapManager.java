/*
 * Caches decoded bitmaps in two in-memory maps: one keyed by image URL and one keyed by drawable
 * resource id. URL images can also be saved as PNG files in the app's cache directory, named by
 * the URL's last path segment, and getBitMapByUrl falls back to that file before returning null.
 * This class never downloads images; they enter only through addBitMapByUrl or a file saved
 * earlier. Nothing is ever removed from either map here.
 */
package com.Mireto.Mireto.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.Mireto.Mireto.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class BitMapManager {
	private static final String TAG= "BitMapManager"; 
	
	private Map<String, Bitmap> m_bitmaps_url= new HashMap<String, Bitmap>();
	private Map<Integer, Bitmap> m_bitmaps_resid= new HashMap<Integer, Bitmap>();
	
	public Bitmap getBitMapByUrl(String id)
	{
		Bitmap src=null; 
		
		// A null or empty id returns null without touching the caches.
		if ( id!=null && !id.isEmpty() ){
            if ( m_bitmaps_url.get(id)!=null) {
                Log.i(TAG, "El bitmap esta en memoria");
                src= m_bitmaps_url.get(id);
            }else{
            // The file name is the URL's last path segment, so a path of /img/a.png maps to a.png;
            // URLs that end in the same segment share one file.
            String name= Uri.parse(id).getLastPathSegment();
            Bitmap bm= getImage( name );
            if (bm!=null){
            	// The image was just read from its file, so saving it again is skipped.
            	addBitMapByUrl(id, bm, false);
            	src=bm; 
            }
            }
        }
		
		return src; 
	}

	public void addBitMapByUrl(String id, Bitmap bm, boolean saveOnFile)
	{
		m_bitmaps_url.put(id, bm);
		
		if (saveOnFile){
			String name= Uri.parse(id).getLastPathSegment();
			saveImage(bm, name);
		}
	}
	
	public Bitmap getBitMapByResId(Resources res, int resId)
	{
		Bitmap src;
		
		if ( m_bitmaps_resid.get(resId)!=null) {
			Log.i(TAG, "El bitmap esta en memoria");
			src= m_bitmaps_resid.get(resId);
		}else{
			// If decoding fails this stores null, and the null check above then decodes again on
			// the next call.
			src= BitmapFactory.decodeResource(res, resId);
			m_bitmaps_resid.put(resId, src);
		} 
		
		return src; 
	}
	
	  
	// Guarda la imagen en una caché en memoria interna del celular
    // @filename: nombre del archivo (debe ser compatible con el SO, ej: sin espacios, chars especiales, etc)
    private void saveImage(Bitmap bm, String filename) {
        FileOutputStream out = null;
        File f;
        try {
            Log.d(TAG, "Guardando imagen " + filename );
            f = new File(App.getContext().getCacheDir(), filename );
            out = new FileOutputStream( f );
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bm.compress( Bitmap.CompressFormat.PNG, 100, out); 
        } catch (Exception e) {
            Log.e(TAG, "Error guardando imagen" , e );
        } finally {
           try { if (out != null ) out.close(); }
           catch(Exception ex) {ex.printStackTrace();  }
        }
    }
    
 // Obtiene la imagen de la caché en memoria interna del celular
    private Bitmap getImage(String filename) {
        FileInputStream input = null;
        File f;
        Bitmap bm=null;
        try {
            f = new File(App.getContext().getCacheDir(), filename);
            if ( f!=null && f.exists() ){
                Log.d(TAG, "Obteniendo imagen " + filename );
                input = new FileInputStream( f );
                // A missing file or undecodable data leaves bm null, and exceptions are logged
                // rather than thrown.
                bm = BitmapFactory.decodeStream( input );
            }
        } catch (Exception e) {
            Log.e(TAG, "Error obteniendo imagen" , e );
        }  finally {
           try { if (input != null ) input.close(); }
           catch(Exception ex) {ex.printStackTrace();  }
        }
        return bm;
    }
}
