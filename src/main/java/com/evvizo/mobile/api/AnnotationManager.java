/*
 * Holds one pending ServerAnnotation and launches ServerAnnotationPresenter for it when the
 * fragment resumes, unless a one-shot skip flag was set before that resume.
 */
package com.evvizo.mobile.api;

import android.support.v4.app.Fragment;

import com.evvizo.jingitcore.model.ServerAnnotation;
import com.evvizo.mobile.activity.ServerAnnotationPresenter;

public final class AnnotationManager {
  private ServerAnnotation annotation = null;
  private boolean skipAnnotationOnce = false;

  public final void onResume(Fragment frag) {
    if (!skipAnnotationOnce) {
      if (annotation != null) {
        runAnnotation(frag);
      }
    }

    // Reset on every resume, so a skip covers exactly the next onResume and no later ones.
    skipAnnotationOnce = false;
  }

  public final void runAnnotation(Fragment frag) {
    // Launches only while the fragment is visible and attached to an activity that is not
    // finishing.
    if (frag.isVisible() && frag.getActivity() != null && !frag.getActivity().isFinishing()) {
      frag.startActivityForResult(ServerAnnotationPresenter.newIntent(frag.getActivity(), annotation), 28934);
    }
  }

  public final void setAnnotation(ServerAnnotation anAnnotation) {
    annotation = anAnnotation;
  }

  public final void clearAnnotation() {
    annotation = null;
  }

  public final void skipAnnotationOnNextLoad() {
    skipAnnotationOnce = true;
  }
}
