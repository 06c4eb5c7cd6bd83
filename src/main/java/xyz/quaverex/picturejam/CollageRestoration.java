/*
 * Replaces the collage off the UI thread, generating a new one with the auto-collage builder when
 * no XML is given or restoring it from XML otherwise. UI actions in the main view stay disabled
 * meanwhile, progress goes to the activity's waiting dialog, and the result is installed on the UI
 * thread; failures fall back to the default collage model.
 */
package xyz.quaverex.picturejam;

import android.os.AsyncTask;
import android.util.Log;

import xyz.quaverex.picturejam.Autocollage.Builder;
import xyz.quaverex.picturejam.Collage.Collage;

public class CollageRestoration extends AsyncTask<Void, Void, Void> implements Collage.ProgressCallback {
	private MainWorkActivity activity;
	private String xml;

	public static void start(MainWorkActivity activity, String xml){
		new CollageRestoration(activity, xml).execute();
	}

	private CollageRestoration(MainWorkActivity activity, String xml){
		this.activity = activity;
		this.xml = xml;
	}

	@Override
	public void setProgress(final int percents) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				activity.setWaitingDialogProgress(percents);
			}
		});
	}

	@Override
	protected void onPreExecute() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setUIActionsEnabledInMainView(false);
			}
		});
	}

	@Override
	protected void onPostExecute(Void result) {
		// Exceptions are caught in doInBackground, which then returns normally, so this
		// re-enabling also follows a failed restore.
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				activity.setUIActionsEnabledInMainView(true);
			}
		});
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Collage newbie = null;
			if(xml == null){
				if(Static.hasCollage()) {
					Collage old = Static.getCollage();
					// Before a new build, every slot of the current collage that holds a loaded
					// photo has it swapped for null.
					for(int i = 0; i < old.getSlotCount(); i++){
						if(old.getPhotoslot(i).isPhotoLoaded()){
							old.getPhotoslot(i).swapPhotos(null);
						}
					}
				}
				System.gc();
				Builder builder = new Builder(activity, Static.getContext(), true, false);
				builder.setProgressCallback(this);
		        if(builder.build(1, 12)) {
		        	newbie = builder.get();
		        }
		        // A failed build and a null result both load the default model and skip installing
		        // a collage.
		        if(newbie == null) {
		        	activity.loadDefaultCollageModel();
		        	return null;
		        }
			} else {
				newbie = Collage.restoreFromXml(
					activity.getFilesDir(), activity.getAssets(), Static.getContext(),
					xml, this
				);
			}
			final Collage finalNewbie = newbie;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setNewCollage(finalNewbie, false, false);
					activity.reapplyCollageAdjustments(finalNewbie);
					activity.openHelpOverlayIfNeeded();
				}
			});
		}
		catch(Exception e){
			Log.i("xml", "Error on restoring");
			e.printStackTrace();
			activity.loadDefaultCollageModel();
		}
		return null;
	}
}
