/*
 * Hands one fixed pixel array to a single image consumer as a complete frame each time production
 * starts, so every call shows whatever the array holds at that moment. Only the latest non-null
 * consumer given to addConsumer() or startProduction() is kept. Removing it leaves none, and
 * startProduction(null) then sends nothing.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// The frame producer of VMs whose MemoryImageSource can't animate: it keeps its one
// consumer and sends it the whole pixel array on every startProduction().
public class anfy implements ImageProducer
{
    int width;
    int height;
    ColorModel model;
    int[] pixels;
    int offset;
    int scansize;
    ImageConsumer consumer;

    public anfy(int width, int height, ColorModel model, int[] pixels, int offset, int scansize)
    {
        this.width = width;
        this.height = height;
        this.model = model;
        this.pixels = pixels;
        this.offset = offset;
        this.scansize = scansize;
    }

    public ImageConsumer getConsumer()
    {
        return consumer;
    }

    public synchronized void addConsumer(ImageConsumer ic)
    {
        if (ic != null)
        {
            consumer = ic;
        }
    }

    public synchronized boolean isConsumer(ImageConsumer ic)
    {
        return consumer == ic;
    }

    public synchronized void removeConsumer(ImageConsumer ic)
    {
        if (consumer == ic)
        {
            consumer = null;
        }
    }

    public synchronized void startProduction(ImageConsumer ic)
    {
        addConsumer(ic);
        if (consumer == null)
        {
            return;
        }
        consumer.setDimensions(width, height);
        consumer.setColorModel(model);
        consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
        consumer.setPixels(0, 0, width, height, model, pixels, offset, scansize);
        // SINGLEFRAMEDONE, unlike STATICIMAGEDONE, tells the consumer that more frames are to
        // come.
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    /**
     * Every frame is already sent top-down in one pass, so a resend is just another production.
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
        startProduction(ic);
    }
}
