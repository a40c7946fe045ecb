/*
 * Declares the client image bundle: GWT.create generates an implementation in which each method
 * returns an ImageResource built from the file named in its @Source, resolved relative to this
 * interface's package. Callers pick an image by method name. The database-state images come in
 * size variants marked by a 16, 24, 32 or 64 suffix in both the file and method name, with the
 * stop and disabled images declared only from 24 upward.
 */
package com.melletra.sqdr.mgr.client;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * This class manages the resource 'images' that are used by the system across the client.
 *
 * <p>Note that this interface is only accessable via GWT.create(Images.class);
 */
public interface Images extends ClientBundle {

    @Source("Start.png")
    ImageResource start();
    
    @Source("Stop.png")
    ImageResource stop();
    
    @Source("Add.png")
    ImageResource add();

    @Source("Delete.png")
    ImageResource delete();
    
    @Source("Warning.png")
    ImageResource warning();
    
    @Source("Profile.png")
    ImageResource profile();
    
    @Source("Back.png")
    ImageResource back();
    
    /**
     * flipRtl mirrors this image horizontally under right-to-left locales, so the pointer follows
     * the text direction; note that the method is named pointer although its source file is
     * Next.png.
     */
    @Source("Next.png")
    @ImageResource.ImageOptions(flipRtl=true)
    ImageResource pointer();
    
    @Source ("db-ok16.png")
    ImageResource dbOk16();
    
    @Source ("db-ok24.png")
    ImageResource dbOk24();  
    
    @Source ("db-ok32.png")
    ImageResource dbOk32();
    
    @Source ("db-ok64.png")
    ImageResource dbOk64();  
    
    @Source ("db-start16.png")
    ImageResource dbStart16();
    
    @Source ("db-start24.png")
    ImageResource dbStart24();  
    
    @Source ("db-start32.png")
    ImageResource dbStart32();
    
    @Source ("db-start64.png")
    ImageResource dbStart64();  
    
    @Source ("db-warning16.png")
    ImageResource dbWarning16();
    
    @Source ("db-warning24.png")
    ImageResource dbWarning24();  
    
    @Source ("db-warning32.png")
    ImageResource dbWarning32();
    
    @Source ("db-warning64.png")
    ImageResource dbWarning64();
    
    @Source ("db-stop24.png")
    ImageResource dbStop24(); 
    
    @Source ("db-stop32.png")
    ImageResource dbStop32();
    
    @Source ("db-stop64.png")
    ImageResource dbStop64();
    
    @Source ("db-disabled24.png")
    ImageResource dbDisabled24();  
    
    @Source ("db-disabled32.png")
    ImageResource dbDisabled32();
    
    @Source ("db-disabled64.png")
    ImageResource dbDisabled64(); 
    
    /**
     * Unlike the other entries this one is loaded from a GIF file rather than a PNG.
     */
    @Source ("busy.gif")
    ImageResource busy();
    
    @Source ("refresh24.png")
    ImageResource refresh();
    
    @Source ("save.png")
    ImageResource save();
    
    @Source ("undo.png")
    ImageResource undo();
}
