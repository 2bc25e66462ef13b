/*
 * Forwards the fragment's resume and annotation calls to one AnnotationManager owned by each
 * instance, so subclasses set, run, clear or skip annotations only through the protected final
 * helpers.
 */
package com.evvizo.mobile.activity;

import com.evvizo.jingitcore.model.ServerAnnotation;
import com.evvizo.mobile.api.AnnotationManager;
import com.evvizo.mobile.subview.EvvizoBaseFragment;

/**
 * Adds annotation handling through an AnnotationManager on top of
 * EvvizoBaseFragment.
 */
public abstract class DataDownloadingFragment extends EvvizoBaseFragment {
	private AnnotationManager annotationManager = new AnnotationManager();

	// for annotationManager
	@Override
	public void onResume() {
		super.onResume();
		// Hands this fragment to the manager on every resume, after the base class has handled it.
		annotationManager.onResume(this);
	}
	
	protected final void runAnnotation()
	{
		annotationManager.runAnnotation(this);
	}
	
	protected final void setAnnotation(ServerAnnotation annotation)
	{
		annotationManager.setAnnotation(annotation);
	}
	
	protected final void clearAnnotation() 
	{
		annotationManager.clearAnnotation();
	}
	
	protected final void skipAnnotationOnNextLoad()
	{
		annotationManager.skipAnnotationOnNextLoad();
	}
}
