package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The "photoplus" object: a photo with its caption, sized and shown as PapyrusPhotoView does
 * (getObjectSize is inherited).
 */
@SuppressLint("ViewConstructor")
public class PapyrusPhotoPlusView extends PapyrusPhotoView {

	public PapyrusPhotoPlusView(Context context, net.jalsavo.papyrus.sbml.Object object, PapyrusObjectHelper objectHelper) {
		super(context, object, objectHelper);
	}
}
