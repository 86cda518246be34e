/*
 * Draws an 8-slot menu wheel in software 3D and lets the mouse spin it, pick a slot and follow
 * links. Models come from one file read by loadModel: shape 0 and shape 27 are plain meshes, and
 * shapes 1 to 26 are extruded letter outlines. Each menu gets a copy of shape 27 as its wheel, a
 * copy of shape 0 as an invisible anchor, and letter copies for every label. All geometry lives in
 * parallel arrays indexed by shape number. init runs loadConfig (which loads the model, applies
 * face kinds and builds the labels), then allocBuffers and initState, in that order. Each frame,
 * run clears the pixel buffer and calls updateMenu, renderFrame, drawAll, postProcess and
 * pushPixels, then paints the image.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class wheelmenu extends
        Applet
        implements
        Runnable,
        ImageObserver
{
    /**
     * Index into the camera arrays used for projection; addView sets it to 0.
     */
    int camera;
    /**
     * Slot 0 to 7 under the pointer, set each frame from pickSector and read by mouseDown and the
     * highlight pass.
     */
    int selSlot;
    /**
     * Menu index path[depth] at the last updateMenu, paired with selSlot to find the highlighted
     * label.
     */
    int selMenu;
    /**
     * How deep the user has gone into submenus; path[0..depth] lists the menus shown, so depth
     * must stay below path.length (8).
     */
    int depth;
    /**
     * Stack of menu indices from the root; entries above depth are not cleared, and updateMenu
     * reads path[depth + 1] while sliding back.
     */
    int[] path;
    float sensitivity;
    /**
     * Spin step in radians that updateMenu adds to yaw every frame; mouseMove derives it from the
     * pointer's vertical position.
     */
    float dragX;
    /**
     * Extra yaw step applied while a menu slides; loadConfig sets it to 0.
     */
    float damping;
    int rowOffset;
    /**
     * Pitch offset that mouseMove derives from the pointer's horizontal position; it is scaled by
     * sensitivity and not accumulated.
     */
    float dragY;
    Frame frame;
    /**
     * Result of waitForImage; when true, flushFrame waits for imageUpdate to report a finished
     * overlay frame before drawing it.
     */
    boolean imageReady;
    final String label;
    float orbitX;
    /**
     * Wheel tilt in radians, recomputed every frame and clamped between pitchMin (60 degrees) and
     * pitchMax (120 degrees).
     */
    float pitch;
    float pitchMax;
    float pitchMin;
    /**
     * Accumulated wheel spin in radians, with no wrap; pickSector reduces it modulo 360 degrees.
     */
    float yaw;
    /**
     * Solid colour written into clearColors when no background image is used.
     */
    int bgColor;
    /**
     * When true, run halves every pixel each frame instead of copying clearColors, so moving parts
     * leave fading trails.
     */
    boolean fadeTrails;
    /**
     * Scratch space for the eight bounding-box corners (x, y, z each) that computeClip projects.
     */
    float[] cornerTmp;
    int frameCount;
    float[] matTmp;
    /**
     * Six floats per camera: eye x, y, z, then target x, y, z.
     */
    float[][] camPos;
    int[][] camSize;
    /**
     * Per camera, the shape whose world matrix carries the eye (slot 0) and the target (slot 1);
     * -1 means the stored point is used as is.
     */
    int[][] camParent;
    /**
     * Per camera, the int pixel array that drawFaces rasterises into.
     */
    int[][] camFaces;
    /**
     * World-to-view matrix that computeCamera builds each frame and transformAll multiplies into
     * every world matrix.
     */
    float[] viewMatrix;
    /**
     * Per menu, the index of its copy of shape 0, which is kept disabled and serves as the parent
     * of the wheel and letters.
     */
    int[] anchorShape;
    float spacing;
    float radius;
    float halfRadius;
    float halfRadiusDiag;
    /**
     * Advance width for letter indexes 1 to 26 (index 0 unused); points at the wide or narrow
     * table chosen in loadConfig.
     */
    int[] charWidths;
    int[] wideCharWidths;
    int[] narrowCharWidths;
    /**
     * Background copied into pixels at the start of each frame unless fadeTrails is set.
     */
    int[] clearColors;
    int stepShade;
    int stepX1;
    int stepX2;
    long lastTime;
    int stepTa;
    int stepTb;
    int stepTc;
    int stepTd;
    int lenA;
    int lenB;
    int lenC;
    int span;
    /**
     * Selects the postProcess filter: 1 blends each pixel with its neighbours, 2 adds a saturating
     * glow, any other value leaves the frame unchanged.
     */
    int effect;
    int windowHeight;
    boolean rotate;
    boolean windowMode;
    int windowWidth;
    long startTime;
    Color textColor;
    Frame popup;
    int shadeTmp;
    private Graphics unusedGfx;
    private Image frameImage;
    private Graphics unusedGfx2;
    String bgImageName;
    boolean bgImageMode;
    int shadeCur;
    int shadeY;
    int shadeX;
    boolean usesPixelSource = false;
    /**
     * XORed with the first two ints of each model record in loadModel to get the amounts
     * subtracted from the stored counts.
     */
    int keyA;
    int keyB;
    /**
     * Per light, the point the light aims at; computeLighting uses lightPos minus lightTarget as
     * the light direction.
     */
    float[][] lightTarget;
    float[] lightIntensity;
    /**
     * Per light, a 12-float matrix; copyBoneRest copies it into boneCurrent each frame before
     * transformAll multiplies in the view.
     */
    float[][] boneRest;
    float[][] boneCurrent;
    float[][] lightPos;
    URL baseUrl;
    int slideStart;
    int canvasHeight;
    int canvasWidth;
    int gcEvery;
    /**
     * Per menu, the width of its widest label in model units; it positions neighbouring menus and
     * stretches the wheel.
     */
    float[] menuWidth;
    /**
     * Per menu and slot, the submenu index that a click opens, or -1 for none.
     */
    int[][] linkTarget;
    String[][] linkFrame;
    /**
     * Horizontal position of each menu along the current path, with the current menu at 0 and
     * ancestors to its left.
     */
    int[] itemOffset;
    int frameDelayMs;
    /**
     * Parameter divided by 1000 (default 0.5); it scales how far the pointer is from centre into
     * spin and tilt.
     */
    float mouseScale;
    boolean useDocTarget;
    int slotsPerItem;
    int itemCount;
    /**
     * Per menu and slot, the number of characters in the label, which is also the length of its
     * labelShapes entry.
     */
    int[][] subCounts;
    int camCount;
    int lightCount;
    int shapeCount;
    int drawCount;
    /**
     * 1 if renderFrame should process the shape, 0 to skip it.
     */
    int[] shapeEnabled;
    /**
     * Per shape, half extents after computeBounds recentres it: min x, y, z (negative) then max x,
     * y, z (positive).
     */
    float[][] bounds;
    /**
     * Per shape, the result of computeClip: 0 fully on screen, 1 partly, 2 fully off and skipped.
     */
    byte[] clipState;
    /**
     * Per vertex (sized by vertex count), the outcode bits that computeVertices writes and
     * collectFaces tests.
     */
    byte[][] faceFlags;
    /**
     * Four ints per face: three vertex indices, then a kind (0, 1 or 2) that picks the texture or
     * gradient; the selected label is drawn with kind 2.
     */
    int[][] faceVerts;
    /**
     * Per-vertex brightness in 16.16 fixed point, filled by computeLighting.
     */
    int[][] vertexShade;
    /**
     * Two 16.16 texture coordinates per vertex, from the planar mapping in computeBounds.
     */
    int[][] uvs;
    /**
     * Per shape, the local matrix; updateWorldBones multiplies it along the parent chain into
     * worldBones.
     */
    float[][] restBones;
    float[][] worldBones;
    int[] faceCount;
    int[] vertCount;
    int[] boneParent;
    float[][] normals;
    float[][] viewNormals;
    float[][] verts;
    /**
     * Four ints per vertex from computeVertices: screen x and y in 16.16, view depth as an int,
     * and one unused slot.
     */
    int[][] screenPos;
    /**
     * Per menu, slot and character, the index of the letter's shape copy, or -1 for a character
     * drawn as a gap.
     */
    int[][][] labelShapes;
    /**
     * Four floats per character: y offset, z offset, slot angle, and offset along the label from
     * its centre.
     */
    float[][][] labelOffsets;
    private Graphics offGfx;
    private Image offImage;
    /**
     * Remaining horizontal slide distance after the depth changes; it moves toward 0 by slideSpeed
     * each frame.
     */
    int slideOffset;
    int slideSpeed;
    /**
     * Set by imageUpdate when the overlay reports a complete frame, and cleared by flushFrame
     * after it waits.
     */
    boolean imgDone;
    int prevDepth;
    private Image overlayImage;
    int overlayX;
    int overlayY;
    /**
     * Three 256-entry colour ramps from black to a configured colour, indexed by face kind in
     * untextured mode.
     */
    int[][] gradients;
    float degToRad;
    /**
     * Per menu, the index of its copy of shape 27, scaled along z to the menu's width.
     */
    int[] wheelShape;
    /**
     * Per menu, menuWidth divided by itemRadius; for example a 150-unit label gives 2, which
     * doubles the wheel's z scale.
     */
    float[] itemScale;
    float labelSize;
    float halfLabel;
    float halfLabelDiag;
    float itemRadius;
    int threadPrio;
    anfy producer;
    MemoryImageSource pixelSource;
    int viewHeight;
    int viewWidth;
    boolean licensed;
    /**
     * Scratch vertex records for the rasterisers: x, y (16.16), u, v, shade, and one unused slot.
     */
    int[] triA;
    int[] triB;
    int[] triC;
    float[] mtxA;
    float[] mtxB;
    String unusedStrA;
    String unusedStrB;
    int[] pixels;
    /**
     * Advance used for any character that is not A to Z.
     */
    int labelGap;
    String statusText;
    /**
     * Baseline y where paintFrame draws the status text.
     */
    int labelY;
    int shadeStep;
    long unusedTime;
    /**
     * 512 counters for the counting sort, so every depth key must lie in 0 to 511.
     */
    int[] sortBuckets;
    int tmpInt;
    /**
     * 256×256 texture pixels; sideTexture and frontTexture are copies darkened by bit shifts for
     * face kinds 0 and 1.
     */
    int[] texture;
    int[] sideTexture;
    int[] frontTexture;
    int fps;
    Toolkit toolkit;
    Thread thread;
    boolean textureMode;
    int pixelCount;
    URL[][] linkUrl;
    /**
     * Depth key per collected face, filled by collectFaces and sized by allocBuffers.
     */
    int[] faceDepths;
    int[] faceIds;
    int[] sortedFaces;
    int rightLimit;
    Lware lware;
    int rightX;
    int leftX;
    int xEnd;
    int mouseX;
    int xStart;
    int upperY;
    int topY;
    int unusedA;
    int lowerY;
    int midY;
    int unusedB;
    int lowerEndY;
    int bottomY;
    int unusedC;
    float rotOffset;
    /**
     * Far limit and key base (512 after allocBuffers); computeVertices flags depths above
     * screenBase - 1.
     */
    int screenBase;
    /**
     * Near limit (0 after allocBuffers); computeVertices flags depths below screenMin + 1.
     */
    int screenMin;

    /**
     * Each call builds new single-element light arrays, so the data is always at index 0; it
     * stores position, target and intensity, and does not store the last argument. loadConfig
     * calls it once, with a light at z = -40 aimed at the origin.
     */
    public int addLight(float posX, float posY, float posZ, float targetX, float targetY,
            float targetZ, float intensity, float reserved)
    {
        lightPos = new float[1][];
        lightTarget = new float[1][];
        lightIntensity = new float[1];
        boneRest = new float[1][];
        boneCurrent = new float[1][];
        lightCount++;
        lightPos[0] = new float[3];
        lightTarget[0] = new float[3];
        boneRest[0] = new float[12];
        boneCurrent[0] = new float[12];
        lightPos[0][0] = posX;
        lightPos[0][1] = posY;
        lightPos[0][2] = posZ;
        lightTarget[0][0] = targetX;
        lightTarget[0][1] = targetY;
        lightTarget[0][2] = targetZ;
        lightIntensity[0] = intensity;
        return lightCount - 1;
    }

    /**
     * Each call sets up single-element camera arrays holding a size and a pixel target, and sets
     * both parents to -1 so computeCamera uses the eye and target exactly as given by setPosition
     * and setTarget.
     */
    public int addView(int[] target, int w, int h)
    {
        camPos = new float[1][];
        camParent = new int[1][];
        camFaces = new int[1][];
        camSize = new int[1][];
        camCount++;
        camPos[0] = new float[6];
        camParent[0] = new int[2];
        camSize[0] = new int[2];
        camParent[0][0] = -1;
        camParent[0][1] = -1;
        camSize[0][0] = w;
        camSize[0][1] = h;
        camFaces[0] = target;
        camera = 0;
        return camCount - 1;
    }

    /**
     * Makes a new shape with the same vertices, normals and face records (face kinds included),
     * then runs computeBounds on it to recentre it and rebuild its uvs. Screen positions, flags
     * and shading start fresh for the copy.
     */
    public int copyShape(int shape)
    {
        int vertTotal = vertCount[shape];
        int faceTotal = faceCount[shape];
        int copy = allocShape(vertTotal, faceTotal);
        // Four floats per vertex and four ints per face, matching the layout that allocShape
        // allocates.
        System.arraycopy(verts[shape], 0, verts[copy], 0, vertTotal * 4);
        System.arraycopy(normals[shape], 0, normals[copy], 0, vertTotal * 4);
        System.arraycopy(faceVerts[shape], 0, faceVerts[copy], 0, faceTotal * 4);
        computeBounds(copy);
        return copy;
    }

    /**
     * Appends one shape slot by growing every per-shape array by one and copying the old
     * references across, so each call costs time in proportion to shapeCount. The new shape starts
     * partly clipped (clipState 1), with no parent and enabled. It returns the new index.
     */
    public int allocShape(int vertTotal, int faceTotal)
    {
        if (shapeCount == 0)
        {
            verts = new float[1][];
            normals = new float[1][];
            faceVerts = new int[1][];
            vertCount = new int[1];
            faceCount = new int[1];
            viewNormals = new float[1][];
            vertexShade = new int[1][];
            screenPos = new int[1][];
            uvs = new int[1][];
            restBones = new float[1][];
            worldBones = new float[1][];
            bounds = new float[1][];
            faceFlags = new byte[1][];
            clipState = new byte[1];
            boneParent = new int[1];
            shapeEnabled = new int[1];
            shapeCount++;
        }
        else
        {
            float[][] src = verts;
            verts = new float[shapeCount + 1][];
            System.arraycopy(src, 0, verts, 0, shapeCount);
            src = normals;
            normals = new float[shapeCount + 1][];
            System.arraycopy(src, 0, normals, 0, shapeCount);
            src = viewNormals;
            viewNormals = new float[shapeCount + 1][];
            System.arraycopy(src, 0, viewNormals, 0, shapeCount);
            int[][] intsrc = faceVerts;
            faceVerts = new int[shapeCount + 1][];
            System.arraycopy(intsrc, 0, faceVerts, 0, shapeCount);
            int[] isrc = vertCount;
            vertCount = new int[shapeCount + 1];
            System.arraycopy(isrc, 0, vertCount, 0, shapeCount);
            isrc = faceCount;
            faceCount = new int[shapeCount + 1];
            System.arraycopy(isrc, 0, faceCount, 0, shapeCount);
            intsrc = vertexShade;
            vertexShade = new int[shapeCount + 1][];
            System.arraycopy(intsrc, 0, vertexShade, 0, shapeCount);
            intsrc = uvs;
            uvs = new int[shapeCount + 1][];
            System.arraycopy(intsrc, 0, uvs, 0, shapeCount);
            intsrc = screenPos;
            screenPos = new int[shapeCount + 1][];
            System.arraycopy(intsrc, 0, screenPos, 0, shapeCount);
            src = restBones;
            restBones = new float[shapeCount + 1][];
            System.arraycopy(src, 0, restBones, 0, shapeCount);
            src = worldBones;
            worldBones = new float[shapeCount + 1][];
            System.arraycopy(src, 0, worldBones, 0, shapeCount);
            src = bounds;
            bounds = new float[shapeCount + 1][];
            System.arraycopy(src, 0, bounds, 0, shapeCount);
            byte[][] bytesrc = faceFlags;
            faceFlags = new byte[shapeCount + 1][];
            System.arraycopy(bytesrc, 0, faceFlags, 0, shapeCount);
            byte[] bsrc = clipState;
            clipState = new byte[shapeCount + 1];
            System.arraycopy(bsrc, 0, clipState, 0, shapeCount);
            isrc = boneParent;
            boneParent = new int[shapeCount + 1];
            System.arraycopy(isrc, 0, boneParent, 0, shapeCount);
            isrc = shapeEnabled;
            shapeEnabled = new int[shapeCount + 1];
            System.arraycopy(isrc, 0, shapeEnabled, 0, shapeCount);
            shapeCount++;
        }
        // Per-vertex arrays use stride 4 (x, y, z, spare), except vertexShade (1), uvs (2) and the
        // per-vertex flag bytes (1).
        verts[shapeCount - 1] = new float[vertTotal * 4];
        screenPos[shapeCount - 1] = new int[vertTotal * 4];
        normals[shapeCount - 1] = new float[vertTotal * 4];
        viewNormals[shapeCount - 1] = new float[vertTotal * 4];
        vertexShade[shapeCount - 1] = new int[vertTotal];
        uvs[shapeCount - 1] = new int[vertTotal * 2];
        faceVerts[shapeCount - 1] = new int[faceTotal * 4];
        vertCount[shapeCount - 1] = vertTotal;
        faceCount[shapeCount - 1] = faceTotal;
        restBones[shapeCount - 1] = new float[12];
        worldBones[shapeCount - 1] = new float[12];
        bounds[shapeCount - 1] = new float[6];
        faceFlags[shapeCount - 1] = new byte[vertTotal];
        clipState[shapeCount - 1] = 1;
        boneParent[shapeCount - 1] = -1;
        shapeEnabled[shapeCount - 1] = 1;
        return shapeCount - 1;
    }

    /**
     * Runs once per frame before renderFrame. It sets the cursor and status from what is under the
     * pointer, hides every menu, then re-enables and places only the menus on the current path. It
     * advances the slide animation and picks the slot under the pointer. The new yaw and pitch are
     * computed last, so the geometry placed this frame uses the previous frame's angles.
     */
    public void updateMenu()
    {
        // The back strip is the left edge up to viewHeight / 10 pixels wide, the same test that
        // mouseDown uses.
        boolean flag = mouseX > 0;
        flag &= mouseX < viewHeight / 10;
        if (flag)
        {
            if (depth > 0)
            {
                frame.setCursor(Frame.MOVE_CURSOR);
                statusText = unscramble("\015\032K>");
                showStatus(statusText);
            }
        }
        else
        {
            if (linkTarget[path[depth]][selSlot] != -1)
            {
                frame.setCursor(Frame.HAND_CURSOR);
                statusText = unscramble("\034\016J8\024!\016");
                showStatus(statusText);
            }
            else
            {
                if (linkUrl[path[depth]][selSlot] != null)
                {
                    frame.setCursor(Frame.HAND_CURSOR);
                    statusText = linkUrl[path[depth]][selSlot].toString();
                    showStatus(statusText);
                }
                else
                {
                    frame.setCursor(Frame.DEFAULT_CURSOR);
                    statusText = unscramble("o");
                    showStatus(statusText);
                }
            }
        }
        // Eight menus (itemCount) are hidden first; drawLabel re-enables the ones still on the
        // path.
        for (int j = 0; j < 8; j++)
        {
            hideMenu(j);
        }
        // Walks from the current menu back to the root, putting each parent half its width plus
        // half its child's width further left. Example at depth 1 with widths 100 (current) and 60
        // (parent): l goes to -50, then -80, so itemOffset[0] = -80 and itemOffset[1] = 0.
        int l = 0;
        itemOffset[depth] = 0;
        for (int k = depth; k > -1; k--)
        {
            l -= menuWidth[path[k]] / 2.0f;
            if (k != 0)
            {
                l -= menuWidth[path[k - 1]] / 2.0f;
                itemOffset[k - 1] = l;
            }
        }
        // On a depth change the slide starts from the distance between the centres of the two
        // menus: positive when going deeper, negative when going back. With widths 100 and 60 that
        // is 80, which takes 16 frames at the default slideSpeed of 5.
        if (prevDepth != depth)
        {
            if (prevDepth < depth)
            {
                slideOffset = (int)(menuWidth[path[depth]] / 2.0f + menuWidth[path[depth - 1]] / 2.0f);
            }
            else
            {
                slideOffset = (int)-(menuWidth[path[depth]] / 2.0f + menuWidth[path[depth + 1]] / 2.0f);
            }
            slideStart = slideOffset;
            prevDepth = depth;
        }
        if (slideOffset != 0)
        {
            if (dragX < 0.0f)
            {
                yaw = yaw - damping;
            }
            else
            {
                yaw += damping;
            }
        }
        // Going deeper, the current menu is also pushed back in z by twice the slide. Going back,
        // the menu being left (still in path[depth + 1]) is drawn to the right and recedes from z
        // offset 0 to -slideStart as the slide ends.
        for (int i = 0; i <= depth; i++)
        {
            flag = slideOffset > 0;
            flag &= i == depth;
            if (flag)
            {
                drawLabel(path[i], itemOffset[i] + slideOffset, slideOffset * 2);
            }
            else
            {
                flag = slideOffset < 0;
                flag &= i == depth;
                if (flag)
                {
                    int m = (int)(menuWidth[path[depth]] / 2.0f + menuWidth[path[depth + 1]] / 2.0f);
                    drawLabel(path[i + 1], itemOffset[i] + m + slideOffset, -slideStart + slideOffset);
                }
                drawLabel(path[i], itemOffset[i] + slideOffset, 0);
            }
        }
        if (slideOffset < 0)
        {
            slideOffset = slideOffset + slideSpeed;
            if (slideOffset > 0)
            {
                slideOffset = 0;
            }
        }
        if (slideOffset > 0)
        {
            slideOffset = slideOffset - slideSpeed;
            if (slideOffset < 0)
            {
                slideOffset = 0;
            }
        }
        // The sector comes from the yaw used to place this frame's wheel, before dragX is added
        // below.
        int n = pickSector();
        selSlot = n;
        selMenu = path[depth];
        // Resets light 0's matrix to identity every frame.
        setMatrixFromAngles(mtxA, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        setBoneRest(0, mtxA);
        yaw += dragX;
        // Pitch is rebuilt from 90 degrees plus the current offset rather than accumulated, so
        // tilt follows the pointer position directly.
        pitch = 90.0f * degToRad + (sensitivity * dragY);
        if (pitch < pitchMin)
        {
            pitch = pitchMin;
        }
        if (pitch > pitchMax)
        {
            pitch = pitchMax;
        }
    }

    /**
     * Resets navigation to the root menu and sets the pitch limits. It must run after loadConfig,
     * because it calls mouseMove, which reads mouseScale and the view size. With the pointer at
     * (0, 0), dragX and dragY come out at about -mouseScale. The wheel therefore starts spinning,
     * and 90 degrees minus 2 × 0.5 rad (about 33 degrees) is clamped to pitchMin.
     */
    public void initState()
    {
        itemOffset = new int[itemCount];
        pitch = 0.0f;
        yaw = 0.0f;
        rotOffset = -185f;
        pitch = 90.0f * degToRad;
        pitchMax = 120.0f * degToRad;
        pitchMin = 60.0f * degToRad;
        path = new int[8];
        path[0] = 0;
        depth = 0;
        mouseMove(null, 0, 0);
    }

    /**
     * Repeats one status message every half second and never returns, so a call from init stops
     * initialisation at that point.
     */
    private final void statusLoop()
    {
        do
        {
            showStatus(unscramble("\002\022[&\030!\034\010:\003o\014Z:\037([K:\0016\011A2\031;[X4\003.\026M!\024="));
            try
            {
                Thread.sleep(500L);
            }
            catch (InterruptedException interruptedexception)
            {
            }
        }
        while (true);
    }

    /**
     * Finds the axis-aligned box from vertex 1 onward, starting from vertex 0. It moves the
     * vertices so the box centre is the origin and stores the now symmetric half extents. It then
     * maps x and y to texture coordinates 0 to 256 in 16.16: x at -scaleX gives u = 0, x = 0 gives
     * 128, and x = scaleX gives 256. computeClip relies on the symmetric bounds, because it builds
     * corners by negating them.
     */
    public void computeBounds(int shape)
    {
        int vertTotal = vertCount[shape];
        float minX = verts[shape][0];
        float minY = verts[shape][1];
        float minZ = verts[shape][2];
        float maxX = minX;
        float maxY = minY;
        float maxZ = minZ;
        int j = 4;
        for (int i = 1; i < vertTotal; i++)
        {
            float curX = verts[shape][j++];
            float curY = verts[shape][j++];
            float curZ = verts[shape][j++];
            // Skips the unused fourth float of each vertex.
            j++;
            if (curX < minX)
            {
                minX = curX;
            }
            if (curX > maxX)
            {
                maxX = curX;
            }
            if (curY < minY)
            {
                minY = curY;
            }
            if (curY > maxY)
            {
                maxY = curY;
            }
            if (curZ < minZ)
            {
                minZ = curZ;
            }
            if (curZ > maxZ)
            {
                maxZ = curZ;
            }
        }
        bounds[shape][0] = minX;
        bounds[shape][1] = minY;
        bounds[shape][2] = minZ;
        bounds[shape][3] = maxX;
        bounds[shape][4] = maxY;
        bounds[shape][5] = maxZ;
        // These are the box centre, not half sizes; subtracting them recentres both the bounds and
        // the vertices.
        float halfX = (minX + maxX) / 2.0f;
        float halfY = (minY + maxY) / 2.0f;
        float halfZ = (minZ + maxZ) / 2.0f;
        bounds[shape][0] = minX - halfX;
        bounds[shape][1] = minY - halfY;
        bounds[shape][2] = minZ - halfZ;
        bounds[shape][3] = maxX - halfX;
        bounds[shape][4] = maxY - halfY;
        bounds[shape][5] = maxZ - halfZ;
        int i2 = 0;
        for (int k = 0; k < vertTotal; k++)
        {
            verts[shape][i2] -= halfX;
            verts[shape][i2 + 1] -= halfY;
            verts[shape][i2 + 2] -= halfZ;
            i2 += 4;
        }
        float scaleX = (maxX - minX) / 2.0f;
        float scaleY = (maxY - minY) / 2.0f;
        int i3 = 0;
        int j2 = 0;
        for (int l = 0; l < vertTotal; l++)
        {
            float px = verts[shape][i3];
            float py = verts[shape][i3 + 1];
            i3 += 4;
            float u = ((px * 128.0f) / scaleX) + 128.0f;
            float v = ((py * 128.0f) / scaleY) + 128.0f;
            uvs[shape][j2] = (int)(u * 65536.0f);
            uvs[shape][j2 + 1] = (int)(v * 65536.0f);
            j2 += 2;
        }
    }

    /**
     * Sets each vertex's brightness in 16.16 to an ambient 2.0, plus intensity × cos(angle) × 256
     * for each light the view-space normal faces. Example: intensity 1 and a dot product of 0.5
     * add 128 << 16, which gives gradient index 130. The light direction is taken from lightPos
     * and lightTarget without the view matrix. viewNormals must already hold this frame's values
     * from computeVertices.
     */
    public void computeLighting(int shape)
    {
        float[] vn = viewNormals[shape];
        int[] shadeArray = vertexShade[shape];
        int vertTotal = vertCount[shape];
        float[] intensities = lightIntensity;
        int lightTotal = lightCount;
        for (int k = 0; k < vertTotal; k++)
        {
            shadeArray[k] = 131072;
        }

        for (int l = 0; l < lightTotal; l++)
        {
            double illum = intensities[l];
            if (illum != 0.0)
            {
                float[] lpos = lightPos[l];
                float[] ltgt = lightTarget[l];
                double lx = lpos[0] - ltgt[0];
                double ly = lpos[1] - ltgt[1];
                double lz = lpos[2] - ltgt[2];
                double len = Math.sqrt(lx * lx + ly * ly + lz * lz);
                lx /= len;
                ly /= len;
                lz /= len;
                for (int i2 = 0; i2 < vertTotal; i2++)
                {
                    double dot = (vn[i2 << 2] * lx) + (vn[(i2 << 2) + 1] * ly) + (vn[(i2 << 2) + 2] * lz);
                    if (dot > 0.0)
                    {
                        shadeArray[i2] += (int)(illum * dot * 256.0 * 65536.0);
                    }
                }
            }
        }

        for (int i1 = 0; i1 < vertTotal; i1++)
        {
            // 16580607 is 0xFCFFFF, so shade >> 16 never exceeds 252 and stays inside the
            // 256-entry tables.
            if (shadeArray[i1] > 16580607)
            {
                shadeArray[i1] = 16580607;
            }
        }
    }

    /**
     * Smooth vertex normals: each triangle's unit normal (v1 - v0) × (v2 - v1) is added to its
     * three vertices, and each sum is then averaged and renormalised. Winding order decides which
     * way the normals point, and computeLighting and collectFaces both depend on it.
     */
    public void computeNormals(int shape)
    {
        float[] verts = this.verts[shape];
        int[] faces = faceVerts[shape];
        float[] normals = this.normals[shape];
        int vertCount = this.vertCount[shape];
        int faceCount = this.faceCount[shape];
        int[] normCount = new int[vertCount];
        int idx = 0;
        for (int v = 0; v < vertCount; v++)
        {
            normals[idx++] = 0.0f;
            normals[idx++] = 0.0f;
            normals[idx++] = 0.0f;
            normals[idx++] = 0.0f;
            normCount[v] = 0;
        }
        for (int f = 0; f < faceCount; f++)
        {
            int v0 = faces[f << 2];
            int v1 = faces[(f << 2) + 1];
            int v2 = faces[(f << 2) + 2];
            float ux = verts[v1 << 2] - verts[v0 << 2];
            float uy = verts[(v1 << 2) + 1] - verts[(v0 << 2) + 1];
            float uz = verts[(v1 << 2) + 2] - verts[(v0 << 2) + 2];
            float vx = verts[v2 << 2] - verts[v1 << 2];
            float vy = verts[(v2 << 2) + 1] - verts[(v1 << 2) + 1];
            float vz = verts[(v2 << 2) + 2] - verts[(v1 << 2) + 2];
            float cx = uy * vz - uz * vy;
            float cy = uz * vx - ux * vz;
            float cz = ux * vy - uy * vx;
            float mag = (float)Math.sqrt(cx * cx + cy * cy + cz * cz);
            cx /= mag;
            cy /= mag;
            cz /= mag;
            normals[v0 << 2] += cx;
            normals[(v0 << 2) + 1] += cy;
            normals[(v0 << 2) + 2] += cz;
            normCount[v0]++;
            normals[v1 << 2] += cx;
            normals[(v1 << 2) + 1] += cy;
            normals[(v1 << 2) + 2] += cz;
            normCount[v1]++;
            normals[v2 << 2] += cx;
            normals[(v2 << 2) + 1] += cy;
            normals[(v2 << 2) + 2] += cz;
            normCount[v2]++;
        }
        for (int v = 0; v < vertCount; v++)
        {
            float nx = normals[v << 2];
            float ny = normals[(v << 2) + 1];
            float nz = normals[(v << 2) + 2];
            int count = normCount[v];
            // Dividing by the count does not change the direction; the normalisation that follows
            // decides the final length.
            nx /= count;
            ny /= count;
            nz /= count;
            float mag = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= mag;
            ny /= mag;
            nz /= mag;
            normals[v << 2] = nx;
            normals[(v << 2) + 1] = ny;
            normals[(v << 2) + 2] = nz;
        }
    }

    /**
     * Starts loading the overlay. Only in MemoryImageSource mode does it wait, trying three times
     * at 100 ms each, and it returns whether imageUpdate has marked a full frame by then.
     * Otherwise it returns false, so flushFrame never waits.
     */
    public synchronized boolean waitForImage()
    {
        prepareImage(overlayImage, this);
        if (usesPixelSource)
        {
            int i = 0;
            do
            {
                if (i >= 3)
                {
                    return imgDone;
                }
                notifyAll();
                Thread.yield();
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedexception)
                {
                }
                i++;
            }
            while (true);
        }
        return false;
    }

    /**
     * Appends the view matrix to every shape's world matrix and every light matrix. It must follow
     * updateWorldBones, copyBoneRest and computeCamera in the same frame, because applying it
     * twice to the same matrices would compound the view.
     */
    public void transformAll()
    {
        for (int i = 0; i < shapeCount; i++)
        {
            multiplyMatrix(worldBones[i], viewMatrix);
        }

        for (int j = 0; j < lightCount; j++)
        {
            multiplyMatrix(boneCurrent[j], viewMatrix);
        }
    }

    /**
     * Resets the light matrices from their rest values so transformAll starts from clean copies
     * each frame.
     */
    public void copyBoneRest()
    {
        for (int i = 0; i < lightCount; i++)
        {
            System.arraycopy(boneRest[i], 0, boneCurrent[i], 0, 12);
        }

    }

    // a = a * b, with 3x3 rotation rows followed by a translation row
    public void multiplyMatrix(float[] a, float[] b)
    {
        float c00 = a[0] * b[0] + a[1] * b[3] + a[2] * b[6];
        float c01 = a[0] * b[1] + a[1] * b[4] + a[2] * b[7];
        float c02 = a[0] * b[2] + a[1] * b[5] + a[2] * b[8];
        float c10 = a[3] * b[0] + a[4] * b[3] + a[5] * b[6];
        float c11 = a[3] * b[1] + a[4] * b[4] + a[5] * b[7];
        float c12 = a[3] * b[2] + a[4] * b[5] + a[5] * b[8];
        float c20 = a[6] * b[0] + a[7] * b[3] + a[8] * b[6];
        float c21 = a[6] * b[1] + a[7] * b[4] + a[8] * b[7];
        float c22 = a[6] * b[2] + a[7] * b[5] + a[8] * b[8];
        float c30 = a[9] * b[0] + a[10] * b[3] + a[11] * b[6] + b[9];
        float c31 = a[9] * b[1] + a[10] * b[4] + a[11] * b[7] + b[10];
        float c32 = a[9] * b[2] + a[10] * b[5] + a[11] * b[8] + b[11];
        a[0] = c00;
        a[1] = c01;
        a[2] = c02;
        a[3] = c10;
        a[4] = c11;
        a[5] = c12;
        a[6] = c20;
        a[7] = c21;
        a[8] = c22;
        a[9] = c30;
        a[10] = c31;
        a[11] = c32;
    }

    /**
     * Rebuilds each world matrix as its own rest matrix times the rest matrices of its parent,
     * grandparent and so on. Ancestors' rest matrices are used, not their world matrices, and
     * every parent chain must end at -1 or the loop never stops.
     */
    public void updateWorldBones()
    {
        for (int i = 0; i < shapeCount; i++)
        {
            int j = i;
            System.arraycopy(restBones[i], 0, worldBones[i], 0, 12);
            while (boneParent[j] != -1)
            {
                multiplyMatrix(worldBones[i], restBones[boneParent[j]]);
                j = boneParent[j];
            }
        }

    }

    /**
     * Returns the fallback for null, empty or non-numeric text.
     */
    public int parseIntOr(String s, int i)
    {
        if (s == null)
        {
            return i;
        }
        if (s.length() < 1)
        {
            return i;
        }
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception _ex)
        {
            return i;
        }
    }

    /**
     * Reads an 8×8 grid of labels, with each parameter name built from a fixed prefix followed by
     * the menu digit and the slot digit. Only when a label exists are its submenu, URL and frame
     * parameters read. Labels are uppercased because layoutLabel only maps A to Z to letter
     * shapes. Each menu then gets its wheel and anchor copies, so shapes 0 and 27 must already be
     * loaded.
     */
    public void loadParameters()
    {
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                String param = getParameter(new StringBuffer(unscramble("&\017M8")).append(i).append(j).toString());
                if (param != null)
                {
                    subCounts[i][j] = param.length();
                    labelOffsets[i][j] = new float[subCounts[i][j] * 4];
                    labelShapes[i][j] = new int[subCounts[i][j]];
                    layoutLabel(i, j, param.toUpperCase());
                    param = getParameter(new StringBuffer(unscramble("<\016J")).append(i).append(j).toString());
                    if (param != null)
                    {
                        // The submenu index is stored as given and later indexes path and the
                        // per-menu arrays, so it must lie in 0 to 7.
                        linkTarget[i][j] = Integer.valueOf(param);
                    }
                    param = getParameter(new StringBuffer(unscramble(":\011D")).append(i).append(j).toString());
                    if (param != null)
                    {
                        try
                        {
                            // The URL is resolved against the code base; a malformed URL leaves
                            // the slot without a link.
                            linkUrl[i][j] = new URL(getCodeBase(), param);
                        }
                        catch (Exception _ex) { }
                    }
                    param = getParameter(new StringBuffer(unscramble(";\032Z2\024;")).append(i).append(j).toString());
                    if (param != null)
                    {
                        linkFrame[i][j] = param;
                    }
                }
            }
        }

        for (int k = 0; k < itemCount; k++)
        {
            // A menu with no labels keeps menuWidth 0, so its wheel gets a z scale of 0.
            itemScale[k] = menuWidth[k] / itemRadius;
            wheelShape[k] = copyShape(27);
            anchorShape[k] = copyShape(0);
        }
    }

    /**
     * Derives the radial spacing used by layoutLabel, allocates the 8×8 per-slot tables with no
     * submenu links, then loads the labels. halfRadiusDiag is halfRadius / √2, for example 37.5 →
     * about 26.5. It must run after the model file is loaded and applyFlags has run, so that the
     * letter copies inherit the flattened z and the face kinds.
     */
    public void setupGeometry()
    {
        halfRadius = radius / 2.0f;
        halfRadiusDiag = (float)Math.sqrt(halfRadius * halfRadius / 2.0f);
        halfLabel = labelSize / 2.0f;
        halfLabelDiag = (float)Math.sqrt(halfLabel * halfLabel / 2.0f);
        labelOffsets = new float[itemCount][][];
        labelShapes = new int[itemCount][][];
        subCounts = new int[itemCount][];
        linkUrl = new URL[itemCount][];
        linkTarget = new int[itemCount][];
        linkFrame = new String[itemCount][];
        menuWidth = new float[itemCount];
        itemScale = new float[itemCount];
        wheelShape = new int[itemCount];
        anchorShape = new int[itemCount];
        for (int i = 0; i < itemCount; i++)
        {
            labelOffsets[i] = new float[slotsPerItem][];
            labelShapes[i] = new int[slotsPerItem][];
            subCounts[i] = new int[slotsPerItem];
            linkUrl[i] = new URL[slotsPerItem];
            linkTarget[i] = new int[slotsPerItem];
            linkFrame[i] = new String[slotsPerItem];
            for (int j = 0; j < slotsPerItem; j++)
            {
                linkTarget[i][j] = -1;
            }

        }

        loadParameters();
    }

    /**
     * Undoes highlightFaces after drawing by turning kind 2 faces of the selected label back into
     * kind 1. Because the change is made on the shared face records, the pair must bracket
     * drawFaces in every frame.
     */
    void restoreFaces()
    {
        int i = selSlot;
        int j = selMenu;
        if (labelOffsets[j][i] != null)
        {
            for (int k = 0; k < subCounts[j][i]; k++)
            {
                int shape = labelShapes[j][i][k];
                if (shape != -1)
                {
                    int l = 3;
                    int[] faces = faceVerts[shape];
                    for (int m = 0; m < faceCount[shape]; m++)
                    {
                        if (faces[l] == 2)
                        {
                            faces[l] = 1;
                        }
                        l += 4;
                    }

                }
            }

        }
    }

    /**
     * Releases the overlay, offscreen image and its graphics, then requests a collection.
     */
    public void destroy()
    {
        if (overlayImage != null)
        {
            overlayImage.flush();
        }
        overlayImage = null;
        if (offImage != null)
        {
            offImage.flush();
        }
        offImage = null;
        if (offGfx != null)
        {
            offGfx.dispose();
        }
        offGfx = null;
        System.gc();
    }

    /**
     * Composes the frame offscreen: the rendered pixels, the status text in textColor, and the
     * overlay image if one loaded. Only then is the finished image copied to the screen in one
     * draw.
     */
    public final void paintFrame(Graphics graphics)
    {
        offGfx.drawImage(frameImage, 0, 0, this);
        offGfx.setColor(textColor);
        offGfx.drawString(statusText, 0, labelY);
        if (overlayImage != null)
        {
            flushFrame();
        }
        graphics.drawImage(offImage, 0, 0, this);
    }

    /**
     * Appends the shape's drawable faces to the ids and keys arrays starting at start, and returns
     * how many it added. A face is kept when its screen-space cross product is positive and its
     * outcodes pass the existing test. Each id packs the face index in the low 16 bits and the
     * shape above them. The key is screenBase minus the absolute value of the three depths' sum
     * divided by 4, so nearer faces get larger keys. Example: a distance of 100 gives key 412 and
     * a distance of 300 gives 212, and sortFaces places the 212 face first.
     */
    public int collectFaces(int shape, int start, int ids[], int keys[])
    {
        int i = 0;
        int faces[] = faceVerts[shape];
        int screenPos[] = this.screenPos[shape];
        int faceCount = this.faceCount[shape];
        byte flags[] = this.faceFlags[shape];
        int far = screenBase;
        for (int k = 0; k < faceCount; k++)
        {
            int l = faces[k << 2];
            int i1 = faces[(k << 2) + 1];
            int j1 = faces[(k << 2) + 2];
            float x0 = screenPos[l << 2];
            float y0 = screenPos[(l << 2) + 1];
            float x1 = screenPos[i1 << 2];
            float y1 = screenPos[(i1 << 2) + 1];
            float x2 = screenPos[j1 << 2];
            float y2 = screenPos[(j1 << 2) + 1];
            // Screen positions are 16.16 fixed point; dividing by 0x10000 gives pixels.
            x0 /= 0x10000;
            y0 /= 0x10000;
            x1 /= 0x10000;
            y1 /= 0x10000;
            x2 /= 0x10000;
            y2 /= 0x10000;
            float crossZ = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
            // front-facing, not fully outside one plane, not crossing the near or far plane
            if (crossZ > 0.0f
                    && (flags[l] & flags[i1] & flags[j1]) == 0
                    && ((flags[l] | flags[i1] | flags[j1]) & 48) == 0)
            {
                float midZ = (screenPos[(l << 2) + 2] + screenPos[(i1 << 2) + 2] + screenPos[(j1 << 2) + 2]) / 4.0f;
                int dist = (int)Math.sqrt(0.0f + midZ * midZ);
                if (dist < 512)
                {
                    ids[start + i] = k | (shape << 16);
                }
                keys[start + i] = far - dist;
                i++;
            }
        }
        return i;
    }

    /**
     * Both paths call loadImageSync; the catch only retries once after a NoSuchMethodError.
     */
    Image loadImage(String name)
    {
        try
        {
            return loadImageSync(name);
        }
        catch (NoSuchMethodError _ex)
        {
            return loadImageSync(name);
        }
    }

    /**
     * Tries three ways in turn. First it reads the URL text as a class resource into a byte buffer
     * and builds an image from the bytes. Next it makes up to five attempts, alternating the
     * default toolkit (attempts 0, 2, 4) and the applet's getImage (attempts 1, 3), each waited on
     * with a MediaTracker. Setting count to 6 ends the loop on success. If every attempt fails it
     * repeats a status message 25 times at 250 ms and returns null. Otherwise it waits until the
     * width is known.
     */
    synchronized Image loadImageSync(String name)
    {
        URL url = null;
        Image image = null;
        try
        {
            url = new URL(getDocumentBase(), name);
        }
        catch (MalformedURLException _ex)
        {
            return null;
        }
        try
        {
            try
            {
                // A null stream (resource not found) skips straight to the network attempts below.
                InputStream instr = getClass().getResourceAsStream(url.toString());
                if (instr != null)
                {
                    ByteArrayOutputStream outstr = new ByteArrayOutputStream(1024);
                    byte buffer[] = new byte[512];
                    boolean noRead = false;
                    int readCount = 0;
                    byte data[] = null;
                    try
                    {
                        do
                        {
                            if (noRead) break;
                            if ((readCount = instr.read(buffer, 0, buffer.length)) != -1)
                            {
                                outstr.write(buffer, 0, readCount);
                                outstr.flush();
                            }
                            else
                            {
                                noRead = true;
                                break;
                            }
                        }
                        while (true);
                        data = outstr.toByteArray();
                        outstr.close();
                        instr.close();
                    }
                    catch (IOException _ex)
                    {
                        data = null;
                        try
                        {
                            instr.close();
                        }
                        catch (IOException _ex2) { }
                    }
                    System.gc();
                    if (data != null)
                    {
                        image = getToolkit().createImage(data);
                        prepareImage(image, this);
                    }
                }
            }
            catch (NoSuchMethodError _ex) { }
        }
        catch (SecurityException _ex) { }
        if (image == null)
        {
            int count = 0;
            do
            {
                if (count >= 5)
                {
                    break;
                }
                try
                {

                    if (count % 2 == 0)
                    {
                        image = Toolkit.getDefaultToolkit().getImage(url);
                    }
                    else
                    {
                        image = getImage(url);
                    }
                    count++;
                    MediaTracker tracker = new MediaTracker(this);
                    notifyAll();
                    Thread.yield();
                    try
                    {
                        tracker.addImage(image, 0);
                        tracker.waitForID(0);
                    }
                    catch (InterruptedException _ex)
                    {
                        image = null;
                    }
                    if (tracker.isErrorID(0))
                    {
                        image = null;
                    }
                    else
                    {
                        count = 6;
                    }
                }
                catch (NullPointerException _ex)
                {
                    System.gc();
                }
            }
            while (true);
        }
        if (image == null)
        {

            int i = 0;
            do
            {
                if (i >= 25)
                {
                    break;
                }
                showStatus(new StringBuffer(unscramble("\014\032F;\036;[D:\020+[A8\020(\036\010")).append(name).append(unscramble("a")).toString());
                try
                {
                    Thread.sleep(250L);
                }
                catch (InterruptedException _ex) { }
                i++;
            }
            while (true);
        }
        else
        {
            // A width of -1 means the image is not yet decoded; the loop polls every 100 ms until
            // it is.
            int width = image.getWidth(this);
            while (width < 0)
            {
                notifyAll();
                Thread.yield();
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException _ex) { }
                width = image.getWidth(this);
            }
        }
        return image;
    }

    /**
     * Applies to the letter shapes 1 to 26 only. loadModel puts each outline at z = 0 and its back
     * copy at z = 73, and computeBounds centres these at -36.5 and +36.5. So the faces with all
     * three vertices at negative z, the z = 0 cap, become kind 1, while the side faces and the
     * other cap stay kind 0. If a parameter matches, the letters are then flattened to z = 0.
     */
    public void applyFlags()
    {
        for (int i = 1; i < 27; i++)
        {
            for (int j = 0; j < faceCount[i]; j++)
            {
                boolean flag = verts[i][(faceVerts[i][j << 2] << 2) + 2] < 0.0f;
                flag &= verts[i][(faceVerts[i][(j << 2) + 1] << 2) + 2] < 0.0f;
                flag &= verts[i][(faceVerts[i][(j << 2) + 2] << 2) + 2] < 0.0f;
                if (flag)
                {
                    faceVerts[i][j * 4 + 3] = 1;
                }
            }
        }

        if (getParameter(unscramble(")\027I!")).equalsIgnoreCase(unscramble("6\036[")))
        {
            for (int k = 1; k < 27; k++)
            {
                for (int l = 0; l < vertCount[k]; l++)
                {
                    verts[k][(l << 2) + 2] = 0.0f;
                }
            }
        }
    }

    /**
     * Sizes the popup so its client area is exactly windowWidth × windowHeight by adding the frame
     * insets. It allows resizing only for the resize call, then moves the popup to the position
     * given by two parameters.
     */
    void resizeFrame()
    {
        Insets insets = popup.insets();
        popup.setResizable(true);
        popup.resize(windowWidth + insets.left + insets.right, windowHeight + insets.bottom + insets.top);
        popup.repaint();
        popup.validate();
        popup.setResizable(false);
        popup.move(Integer.valueOf(getParameter(unscramble("8\022F-"))).intValue(), Integer.valueOf(getParameter(unscramble("8\022F,"))).intValue());
    }

    /**
     * Tests the shape's bounding box against the view before any per-vertex work. It projects the
     * eight box corners with the same formula as computeVertices and builds six outcode bits per
     * corner. If all corners share an outside bit, the state is 2 and the shape is skipped. If no
     * corner has any bit, the state is 0. Otherwise it is 1. worldBones must already include the
     * view matrix.
     */
    public void computeClip(int shape)
    {
        float[] half = bounds[shape];
        float[] c = cornerTmp;
        int cw = camSize[camera][0];
        int ch = camSize[camera][1];
        // The projection is scaled for a 320×200 reference view, and the negative factor flips y
        // upward.
        float fa = cw / 320.0f;
        float fb = -ch / 200.0f;
        float fc = cw / 2;
        float fd = ch / 2;
        float fe = screenMin + 1;
        float ff = screenBase - 1;
        float m0 = worldBones[shape][0];
        float m1 = worldBones[shape][1];
        float m2 = worldBones[shape][2];
        float m3 = worldBones[shape][3];
        float m4 = worldBones[shape][4];
        float m5 = worldBones[shape][5];
        float m6 = worldBones[shape][6];
        float m7 = worldBones[shape][7];
        float m8 = worldBones[shape][8];
        float m9 = worldBones[shape][9];
        float m10 = worldBones[shape][10];
        float m11 = worldBones[shape][11];
        float hx = half[0];
        float hy = half[1];
        float hz = half[2];
        float hw = half[3];
        float hv = half[4];
        float hu = half[5];
        // Corners 0 to 3 share the minimum z and corners 4 to 7 the maximum z; negating the
        // symmetric half extents gives the opposite x and y sides.
        c[0] = hx;
        c[1] = hy;
        c[2] = hz;
        c[3] = -hx;
        c[4] = hy;
        c[5] = hz;
        c[6] = -hx;
        c[7] = -hy;
        c[8] = hz;
        c[9] = hx;
        c[10] = -hy;
        c[11] = hz;
        c[12] = hw;
        c[13] = hv;
        c[14] = hu;
        c[15] = -hw;
        c[16] = hv;
        c[17] = hu;
        c[18] = -hw;
        c[19] = -hv;
        c[20] = hu;
        c[21] = hw;
        c[22] = -hv;
        c[23] = hu;
        int orInside = 0;
        int andInside = -1;
        int idx = 0;
        for (int a2 = 0; a2 < 8; a2++)
        {
            float x = c[idx++];
            float y = c[idx++];
            float z = c[idx++];
            float p0 = (x * m0) + (y * m3) + (z * m6) + m9;
            float p1 = (x * m1) + (y * m4) + (z * m7) + m10;
            float p2 = (x * m2) + (y * m5) + (z * m8) + m11;
            // 256 is the focal length; a corner at depth 256 with x = 80 lands 80 pixels right of
            // centre on a 320-wide view.
            float t = 256.0f / p2;
            float sx = p0 * t * fa;
            float sy = p1 * t * fb;
            int mask = 0;
            if (sx < -fc)
            {
                mask |= 1 << 0;
            }
            if (sx > fc)
            {
                mask |= 1 << 1;
            }
            if (sy < -fd)
            {
                mask |= 1 << 2;
            }
            if (sy > fd)
            {
                mask |= 1 << 3;
            }
            if (p2 < fe)
            {
                mask |= 1 << 4;
            }
            if (p2 > ff)
            {
                mask |= 1 << 5;
            }
            andInside &= mask;
            orInside |= mask;
        }

        if (andInside != 0)
        {
            clipState[shape] = 2;
            return;
        }
        if (orInside == 0)
        {
            clipState[shape] = 0;
            return;
        }
        clipState[shape] = 1;
    }

    /**
     * Reduces yaw to degrees in [0, 360) and returns one of eight 45-degree sectors centred on
     * multiples of 45 degrees. Sector 0 is centred on 0 degrees, and the numbers fall as the angle
     * grows: 7 at 45, 6 at 90, up to 1 at 315. On an exact boundary the later test wins, so 22.5
     * gives 7. Example: yaw = -1 rad truncates to n = 0, and -57.3 + 360 = 302.7 degrees gives
     * sector 1.
     */
    public int pickSector()
    {
        int sector = -1;
        // The int cast truncates toward zero, so a negative yaw leaves a negative remainder, which
        // is fixed below.
        int n = (int)(yaw / (360.0f * degToRad));
        float a = (yaw - (n * 360 * degToRad)) / degToRad;
        if (a < 0.0f)
        {
            a += 360.0f;
        }
        boolean ok = a >= 337.5f;
        ok |= a <= 22.5f;
        if (ok)
        {
            sector = 0;
        }
        ok = a >= 22.5f;
        ok &= a <= 67.5f;
        if (ok)
        {
            sector = 7;
        }
        ok = a >= 67.5f;
        ok &= a <= 112.5f;
        if (ok)
        {
            sector = 6;
        }
        ok = a >= 112.5f;
        ok &= a <= 157.5f;
        if (ok)
        {
            sector = 5;
        }
        ok = a >= 157.5f;
        ok &= a <= 202.5f;
        if (ok)
        {
            sector = 4;
        }
        ok = a >= 202.5f;
        ok &= a <= 247.5f;
        if (ok)
        {
            sector = 3;
        }
        ok = a >= 247.5f;
        ok &= a <= 292.5f;
        if (ok)
        {
            sector = 2;
        }
        ok = a >= 292.5f;
        ok &= a <= 337.5f;
        if (ok)
        {
            sector = 1;
        }
        return sector;
    }

    /**
     * Builds this frame's world and view matrices in the order transformAll needs. Then, for each
     * enabled shape not culled by computeClip, it projects the vertices, appends the visible faces
     * at offset drawCount and lights the vertices. Shading runs after face collection, but drawAll
     * only reads it later, so the order is sufficient.
     */
    public void renderFrame()
    {
        updateWorldBones();
        copyBoneRest();
        computeCamera();
        transformAll();
        drawCount = 0;
        for (int shape = 0; shape < shapeCount; shape++)
        {
            if (shapeEnabled[shape] == 0)
            {
                continue;
            }
            computeClip(shape);
            if (clipState[shape] == 2)
            {
                continue;
            }
            computeVertices(shape);
            drawCount += collectFaces(shape, drawCount, faceIds, faceDepths);
            computeLighting(shape);
        }
    }

    /**
     * Disables the anchor, wheel and every letter shape of menu i; slots without a label are
     * skipped.
     */
    public void hideMenu(int i)
    {
        setEnabled(anchorShape[i], 0);
        setEnabled(wheelShape[i], 0);
        for (int j = 0; j < slotsPerItem; j++)
        {
            if (labelOffsets[i][j] != null)
            {
                for (int k = 0; k < subCounts[i][j]; k++)
                {
                    if (labelShapes[i][j][k] != -1)
                    {
                        setEnabled(labelShapes[i][j][k], 0);
                    }
                }

            }
        }
    }

    /**
     * Turns the selected label's kind 1 faces (the z = 0 cap set by applyFlags) into kind 2, so
     * drawFaces draws them with gradient 2 or the full-brightness texture.
     */
    void highlightFaces()
    {
        int i = selSlot;
        int j = selMenu;
        if (labelOffsets[j][i] != null)
        {
            for (int k = 0; k < subCounts[j][i]; k++)
            {
                int shape = labelShapes[j][i][k];
                if (shape != -1)
                {
                    int l = 3;
                    int[] faces = faceVerts[shape];
                    for (int m = 0; m < faceCount[shape]; m++)
                    {
                        if (faces[l] == 1)
                        {
                            faces[l] = 2;
                        }
                        l += 4;
                    }

                }
            }

        }
    }

    /**
     * Marks the overlay ready only when the flags are exactly FRAMEBITS. It always returns true,
     * so AWT keeps sending updates for animated images.
     */
    public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height)
    {
        if (image == overlayImage)
        {
            if (flags == FRAMEBITS)
            {
                imgDone = true;
            }
            return true;
        }
        return true;
    }

    /**
     * Reads every parameter, builds the pixel buffers, loads the models through loadConfig, sizes
     * the sort buffers and creates the optional popup. Numeric parameters read with
     * Integer.valueOf have no default and must be present.
     */
    public void init()
    {
        // addNotify creates the peer so that createImage below returns an offscreen image instead
        // of null.
        setLayout(null);
        addNotify();
        toolkit = getToolkit();
        // If this parameter is missing or does not start with the expected text, statusLoop takes
        // over and init never continues.
        String param = getParameter(unscramble(",\024X,\003&\034@!"));
        if (param != null)
        {
            if (!param.startsWith(unscramble("\014\024X,\003&\034@!")))
            {
                statusLoop();
            }
        }
        else
        {
            statusLoop();
        }
        // If reading the document base is denied, the protocol falls back to a fixed value and the
        // host to empty.
        String proto = "";
        try
        {
            proto = getDocumentBase().getProtocol();
        }
        catch (SecurityException _ex)
        {
            proto = unscramble("'\017\\%");
        }
        String host = "";
        try
        {
            host = getDocumentBase().getHost();
        }
        catch (SecurityException _ex)
        {
            host = "";
        }
        // registration keys are checked against the page's host
        if (!proto.equalsIgnoreCase(unscramble(")\022D0")) && host.length() != 0
                && !host.equalsIgnoreCase(unscramble("#\024K4\035'\024[!")) && !host.equals(unscramble("~I\037{AaK\006d")))
        {
            // The same four-character prefix is also removed from each decoded key before
            // comparing, so hosts match with or without it.
            if (host.startsWith(unscramble("8\014_{")))
            {
                host = host.substring(4);
            }
            // The key parameter may hold several keys joined by '+'; it is ignored unless longer
            // than 10 characters.
            String codeBaseString = getParameter(unscramble("$\036Q"));
            if (codeBaseString != null && !codeBaseString.equals("") && codeBaseString.length() > 10)
            {
                // Counts the parts as plus signs + 1, then records where each part ends. Example
                // "abc+def": two parts, ends at 3 and 7, giving "abc" and "def".
                int numPlus = 1;
                try
                {
                    for (int i = 0; i < codeBaseString.length(); i++)
                    {
                        if (codeBaseString.charAt(i) == '+')
                        {
                            numPlus++;
                        }
                    }

                }
                catch (StringIndexOutOfBoundsException _ex) { }
                int plusPos[] = new int[numPlus];
                if (numPlus == 1)
                {
                    plusPos[0] = codeBaseString.length();
                }
                else
                {
                    int plusPosID = 0;
                    try
                    {
                        for (int i = 0; i < codeBaseString.length(); i++)
                        {
                            if (codeBaseString.charAt(i) != '+')
                            {
                                continue;
                            }
                            plusPos[plusPosID] = i;
                            plusPosID++;
                        }

                    }
                    catch (StringIndexOutOfBoundsException _ex) { }
                    plusPos[plusPosID] = codeBaseString.length();
                }
                String codeBaseStringParts[] = new String[numPlus];
                int lastPlusPos = 0;
                for (int i = 0; i < numPlus; i++)
                {
                    try
                    {
                        codeBaseStringParts[i] = codeBaseString.substring(lastPlusPos, plusPos[i]);
                    }
                    catch (StringIndexOutOfBoundsException _ex) { }
                    lastPlusPos = plusPos[i] + 1;
                }

                // The last 8 characters of each part are the checksum and the rest is encoded
                // data, so a part must be at least 8 characters long.
                for (int i = 0; i < numPlus; i++)
                {
                    int codeBaseStringPartLength = codeBaseStringParts[i].length();
                    codeBaseStringPartLength -= 8;
                    byte codeBaseStringPartData[] = new byte[codeBaseStringPartLength];
                    byte checkSumData[] = new byte[8];
                    codeBaseStringParts[i].getBytes(0, codeBaseStringPartLength, codeBaseStringPartData, 0);
                    codeBaseStringParts[i].getBytes(codeBaseStringPartLength, codeBaseStringPartLength + 8, checkSumData, 0);
                    // Each data character is shifted down within its class (digits, uppercase,
                    // lowercase) by a running amount, while '-' and '.' swap. The amount starts at
                    // length % 7, grows by length % 3 per character and drops to 1 when it passes
                    // 7. Example, length 10: shifts of 3, 4, 5, 6, 7, 1, 2 and so on.
                    int state = codeBaseStringPartLength % 7;
                    int mul = codeBaseStringPartLength % 3;
                    for (int j = 0; j < codeBaseStringPartLength; j++)
                    {
                        byte c = codeBaseStringPartData[j];
                        if (c >= 48 && c <= 57)
                        {
                            codeBaseStringPartData[j] = wrapByte(c, state, 48, 57);
                        }
                        else
                        {
                            if (c >= 65 && c <= 90)
                            {
                                codeBaseStringPartData[j] = wrapByte(c, state, 65, 90);
                            }
                            else
                            {
                                if (c >= 97 && c <= 122)
                                {
                                    codeBaseStringPartData[j] = wrapByte(c, state, 97, 122);
                                }
                                else
                                {
                                    if (c == 45)
                                    {
                                        codeBaseStringPartData[j] = 46;
                                    }
                                    else
                                    {
                                        if (c == 46)
                                        {
                                            codeBaseStringPartData[j] = 45;
                                        }
                                    }
                                }
                            }
                        }
                        state += mul;
                        if (state > 7)
                        {
                            state = 1;
                        }
                    }

                    // After 52 is subtracted from each of the first four checksum bytes and 55
                    // from each of the last four, they must equal the sums of the even-position
                    // and odd-position decoded bytes, each written as four digits with leading
                    // zeros (731 becomes "0731").
                    int sum_top = 0;
                    int sum_bot = 0;
                    for (int j = 0; j < 4; j++)
                    {
                        checkSumData[j] -= 52;
                    }
                    for (int j = 4; j < 8; j++)
                    {
                        checkSumData[j] -= 55;
                    }
                    for (int j = 0; j < codeBaseStringPartLength; j += 2)
                    {
                        sum_top += codeBaseStringPartData[j];
                    }
                    for (int j = 1; j < codeBaseStringPartLength; j += 2)
                    {
                        sum_bot += codeBaseStringPartData[j];
                    }
                    String top_string = String.valueOf(sum_top);
                    String bot_string = String.valueOf(sum_bot);
                    while (top_string.length() < 4)
                    {
                        top_string = new StringBuffer("0").append(top_string).toString();
                    }
                    while (bot_string.length() < 4)
                    {
                        bot_string = new StringBuffer("0").append(bot_string).toString();
                    }
                    byte checkSumCalcData[] = new byte[8];
                    top_string.getBytes(0, 4, checkSumCalcData, 0);
                    bot_string.getBytes(0, 4, checkSumCalcData, 4);
                    String checkSumDataString = new String(checkSumData, 0);
                    String checkSumCalcDataString = new String(checkSumCalcData, 0);
                    if (checkSumCalcDataString.equals(checkSumDataString))
                    {
                        String codeBaseData = new String(codeBaseStringPartData, 0);
                        String codeBaseData2 = null;
                        if (codeBaseData.startsWith(unscramble("8\014_{")))
                        {
                            codeBaseData2 = codeBaseData.substring(4);
                        }
                        else
                        {
                            codeBaseData2 = codeBaseData;
                        }
                        // A part is accepted only when its decoded host equals the page host,
                        // ignoring case; any one match sets licensed.
                        if (host.equalsIgnoreCase(codeBaseData2))
                        {
                            licensed = true;
                        }
                    }
                }

            }
        }
        else
        {
            licensed = true;
        }
        if (getParameter(unscramble(":\010M!\020=\034M!")).equalsIgnoreCase(unscramble("6\036[")))
        {
            useDocTarget = true;
        }
        // A missing window-mode parameter counts as off; when on, the view uses the window size
        // parameters instead of the applet's size.
        String dim = getParameter(unscramble("8\022F1\0368"));
        if (dim == null)
        {
            dim = "";
        }
        if (dim.equalsIgnoreCase(unscramble("6\036[")))
        {
            windowMode = true;
            windowWidth = Integer.valueOf(getParameter(unscramble("8\022F\"\030+\017@"))).intValue();
            windowHeight = Integer.valueOf(getParameter(unscramble("8\022F=\024&\034@!"))).intValue();
            String rot = getParameter(unscramble("=\024\\4\005*"));
            if (rot == null)
            {
                rot = "";
            }
            if (rot.equalsIgnoreCase(unscramble("6\036[")))
            {
                rotate = true;
            }
        }
        else
        {
            windowMode = false;
        }
        if (windowMode)
        {
            viewWidth = windowWidth;
            viewHeight = windowHeight;
        }
        else
        {
            viewWidth = size().width;
            viewHeight = size().height;
        }
        canvasWidth = viewWidth;
        canvasHeight = viewHeight;
        // The overlay is optional; its position parameters default to 0.
        String overlayName = getParameter(unscramble(" \015M'\035.\002"));
        if (overlayName != null)
        {
            if (!overlayName.equalsIgnoreCase(""))
            {
                overlayImage = loadImage(overlayName);
                if (overlayImage != null)
                {
                    String overlayXString = getParameter(unscramble(" \015M'\035.\002P"));
                    if (overlayXString == null)
                    {
                        overlayXString = "0";
                    }
                    overlayX = Integer.valueOf(overlayXString).intValue();
                    String overlayYString = getParameter(unscramble(" \015M'\035.\002Q"));
                    if (overlayYString == null)
                    {
                        overlayYString = "0";
                    }
                    overlayY = Integer.valueOf(overlayYString).intValue();
                }
            }
        }
        pixelCount = canvasWidth * canvasHeight;
        pixels = new int[pixelCount];
        for (int i = 0; i < pixelCount; i++)
        {
            pixels[i] = 0;
        }
        // createPixelSource runs again if the first call fails with a NoSuchMethodError.
        try
        {
            createPixelSource();
        }
        catch (NoSuchMethodError e)
        {
            createPixelSource();
        }
        offImage = createImage(viewWidth, viewHeight);
        offGfx = offImage.getGraphics();
        // A missing delay parameter means no extra pause per frame.
        String delayStr = getParameter(unscramble("+\036D4\010"));
        if (delayStr == null)
        {
            delayStr = "0";
        }
        frameDelayMs = Integer.valueOf(delayStr).intValue();
        gcEvery = Integer.valueOf(getParameter(unscramble("(\030"))).intValue();
        threadPrio = Integer.valueOf(getParameter(unscramble("?\011A:\003&\017Q"))).intValue();
        // A gcEvery of 0 turns off the periodic collection, because run increments frameCount
        // before comparing and never reaches 0. The priority is clamped to the Thread range 1 to
        // 10.
        if (gcEvery < 0)
        {
            gcEvery = 0;
        }
        if (threadPrio > 10)
        {
            threadPrio = 10;
        }
        else
        {
            if (threadPrio < 1)
            {
                threadPrio = 1;
            }
        }
        effect = Integer.valueOf(getParameter(unscramble("*\035N0\022;"))).intValue();
        labelY = Integer.valueOf(getParameter(unscramble(";\036P!\010"))).intValue();
        // Climbs the component tree to the enclosing Frame, whose cursor updateMenu and mouseMove
        // feedback change.
        Object temp = getParent();
        while (!(temp instanceof Frame))
        {
            temp = ((Component) (temp)).getParent();
        }
        frame = (Frame) temp;
        frame.setCursor(Frame.WAIT_CURSOR);
        // Colours are six hex digits, split here into red, green and blue bytes.
        int clr = Integer.valueOf(getParameter(unscramble(";\036P!\022 \027G'")), 16).intValue();
        textColor = new Color(clr >> 16 & 0xff, clr >> 8 & 0xff, clr & 0xff);
        textureMode = getParameter(unscramble(";\036P!\004=\036")).equals(unscramble("6\036["));
        // Chooses one of three background modes: a solid hex colour, fading trails, or an image
        // named by another parameter.
        String mode = getParameter(unscramble("-\032K>\026=\024];\025"));
        if (mode.equals(unscramble(",\024D:\003")))
        {
            bgColor = Integer.valueOf(getParameter(unscramble("-\034K:\035 \011")), 16).intValue();
        }
        else
        {
            if (mode.equals(unscramble(")\032L0")))
            {
                fadeTrails = true;
            }
            else
            {
                if (mode.equals(unscramble("&\026I2\024")))
                {
                    bgImageName = getParameter(unscramble("-\034A8\020(\036"));
                    bgImageMode = true;
                }
            }
        }
        // With no background colour parameter bgColor stays 0, so a missing background image or an
        // unused colour leaves the background black.
        clearColors = new int[pixelCount];
        if (!bgImageMode)
        {
            for (int j = 0; j < pixelCount; j++)
            {
                clearColors[j] = bgColor;
            }
        }
        else
        {
            Image backgroundImage = loadImage(bgImageName);
            if (backgroundImage != null)
            {
                grabPixels(backgroundImage, 0, 0, viewWidth, viewHeight, clearColors, 0, viewWidth);
            }
        }
        // Loads a 256×256 texture and makes two darker copies. Each channel's low n bits are
        // masked off and the value shifted right by n, with n at most 7. Example n = 1: mask 0xFE
        // per channel, so each channel is halved; n = 2 quarters it. The side copy serves kind 0
        // faces and the front copy kind 1.
        if (textureMode)
        {
            Image textureImage = loadImage(getParameter(unscramble(";\036P!\004=\036A8\020(\036")));
            int numBitsA = Integer.valueOf(getParameter(unscramble("<\022L0\002'\032L0"))).intValue();
            int numBitsB = Integer.valueOf(getParameter(unscramble(")\011G;\005<\023I1\024"))).intValue();
            if (numBitsA > 7)
            {
                numBitsA = 7;
            }
            int pixMaskA = 255 >>> numBitsA << numBitsA;
            int pixMaskFullA = pixMaskA << 16 | pixMaskA << 8 | pixMaskA;
            if (numBitsB > 7)
            {
                numBitsB = 7;
            }
            int pixMaskB = 255 >>> numBitsB << numBitsB;
            int pixMaskFullB = pixMaskB << 16 | pixMaskB << 8 | pixMaskB;
            if (textureImage != null)
            {
                grabPixels(textureImage, 0, 0, 256, 256, texture, 0, 256);
                for (int i = 0; i < 65536; i++)
                {
                    sideTexture[i] = (texture[i] & pixMaskFullA) >>> numBitsA;
                }
                for (int i = 0; i < 65536; i++)
                {
                    frontTexture[i] = (texture[i] & pixMaskFullB) >>> numBitsB;
                }
            }
        }
        // The counters restart at zero because loadModel's shape numbering must begin at slot 0.
        shapeCount = 0;
        lightCount = 0;
        camCount = 0;
        gradients = new int[3][];
        gradients[0] = new int[256];
        gradients[1] = new int[256];
        gradients[2] = new int[256];
        // If the model file fails to load, a message is printed and stop is called; the rest of
        // init still runs.
        try
        {
            loadConfig();
        }
        catch (IOException _ex)
        {
            System.out.println(unscramble("\014\032F;\036;[Z0\020+[\\=\024o\027M!\005*\011\0108\036+\036D"));
            stop();
        }
        // Runs after every shape exists, since the sort buffers are sized by the total face count.
        allocBuffers(0, 512);
        initState();
        // Each ramp goes linearly from black to its colour. Example for 0xFF8000 at m = 128: red
        // 255 × 128 / 255 = 128, green 128 × 128 / 255 = 64, blue 0.
        if (!textureMode)
        {
            int clr1 = Integer.valueOf(getParameter(unscramble("<\022L0\022 \027G'")), 16).intValue();
            int r_start = clr1 >> 16 & 0xff;
            int g_start = clr1 >> 8 & 0xff;
            int b_start = clr1 & 0xff;
            for (int m = 0; m < 256; m++)
            {
                int r = r_start * m / 255;
                int g = g_start * m / 255;
                int b = b_start * m / 255;
                gradients[0][m] = r << 16 | g << 8 | b;
            }

            int clr2 = Integer.valueOf(getParameter(unscramble(")\011G;\005,\024D:\003")), 16).intValue();
            r_start = clr2 >> 16 & 0xff;
            g_start = clr2 >> 8 & 0xff;
            b_start = clr2 & 0xff;
            for (int m = 0; m < 256; m++)
            {
                int r = r_start * m / 255;
                int g = g_start * m / 255;
                int b = b_start * m / 255;
                gradients[1][m] = r << 16 | g << 8 | b;
            }

            int clr3 = Integer.valueOf(getParameter(unscramble("<\036D0\022;\030G9\036=")), 16).intValue();
            r_start = clr3 >> 16 & 0xff;
            g_start = clr3 >> 8 & 0xff;
            b_start = clr3 & 0xff;
            for (int m = 0; m < 256; m++)
            {
                int r = r_start * m / 255;
                int g = g_start * m / 255;
                int b = b_start * m / 255;
                gradients[2][m] = r << 16 | g << 8 | b;
            }

        }
        if (windowMode)
        {
            popup = new Frame(getParameter(unscramble("8\022F!\030;\027M")));
            popup.add(unscramble("\014\036F!\024="), this);
        }
        // Without a licence, a notice window is built but kept hidden; mouseDown shows it.
        if (!licensed)
        {
            Label notice = new Label(unscramble("\033\023A&Q.\013X9\024;[A&Q!\024\\u\003*\034A&\005*\011M1Q)\024Zu\005'\022[u\031 \010\\{"));
            lware = new Lware(getAppletContext(), notice);
            lware.setTitle(unscramble("\001\024\\u\003*\034A&\005*\011M1"));
            lware.hide();
        }
        System.gc();
    }

    /**
     * Sizes the face buffers for every face of every shape plus two per light, and sets the depth
     * range. With the (0, 512) call from init, depths from 1 to 511 count as inside and keys are
     * measured down from 512.
     */
    public void allocBuffers(int i, int j)
    {
        int k = 0;
        for (int l = 0; l < shapeCount; l++)
        {
            k += faceCount[l];
        }
        k += lightCount * 2;
        sortedFaces = new int[k];
        faceDepths = new int[k];
        faceIds = new int[k];
        sortBuckets = new int[512];
        screenMin = i;
        screenBase = j;
    }

    /**
     * Prefers an animated MemoryImageSource over pixels, so pushPixels only needs newPixels each
     * frame. If a system property starts with a given prefix, or reading it is denied, or the
     * animation methods are missing, it falls back to the producer object, which is given the same
     * buffer and colour model. Both use 24-bit RGB with no alpha.
     */
    final void createPixelSource()
    {
        pixelSource = new MemoryImageSource(canvasWidth, canvasHeight, new DirectColorModel(24, 0xff0000, 65280, 255), pixels, 0, canvasWidth);
        String sysProp = "";
        try
        {
            sysProp = System.getProperty(unscramble("%\032^4_9\036Z&\030 \025"));
        }
        catch (SecurityException _ex)
        {
            sysProp = unscramble("~U\030");
        }
        if (!sysProp.startsWith(unscramble("~U\030")))
        {
            try
            {
                pixelSource.setAnimated(true);
                pixelSource.setFullBufferUpdates(true);
                frameImage = createImage(pixelSource);
                pixelSource.newPixels();
                usesPixelSource = true;
            }
            catch (NoSuchMethodError _ex)
            {
                usesPixelSource = false;
            }
        }
        if (!usesPixelSource)
        {
            pixelSource = null;
            producer = new anfy(canvasWidth, canvasHeight, new DirectColorModel(24, 0xff0000, 65280, 255), pixels, 0, canvasWidth);
            frameImage = createImage(producer);
        }
    }

    /**
     * Reads a model file from the code base and appends each model in it as a new shape, returning
     * the last one's index. It returns -1 if the header tag is not one of two accepted values. The
     * shape index decides the format: shapes 0 and 27 are read as 3D short triples, and all others
     * as 2D outlines that are extruded. So the file's model order has to put those meshes and the
     * 26 letters at exactly these indices.
     */
    public int loadModel(String modelName, int loadMirror)
            throws IOException
    {
        int shape = 0;
        URL url = new URL(getCodeBase(), modelName);
        InputStream strReadIn = url.openStream();
        try
        {
            DataInputStream strIn = new DataInputStream(strReadIn);
            int hdrTag = strIn.readInt();
            if (hdrTag != 1163412803 && hdrTag != 1163412805)
            {
                return -1;
            }
            int numModels = strIn.readInt();
            for (int m = 0; m < numModels; m++)
            {
                int vertCountRaw = strIn.readInt();
                int faceCountRaw = strIn.readInt();
                // The counts are stored as an int pair: the first two ints, XORed with keyA and
                // keyB, give amounts to subtract from the next two. Example: a first int of 1479
                // XOR 1478 = 1, so one is taken off the stored vertex count.
                int vertCountMask = vertCountRaw ^ keyA;
                int faceCountMask = faceCountRaw ^ keyB;
                int vertCount = strIn.readInt();
                vertCount -= vertCountMask;
                int faceCount = strIn.readInt();
                faceCount -= faceCountMask;
                shape = allocShape(vertCount, faceCount);
                int ix = 0;
                int i = 0;
                int runStart = 0;
                boolean parse = false;
                while (i < vertCount)
                {
                    if (shape == 0 || shape == 27)
                    {
                        float x = strIn.readShort();
                        verts[shape][ix++] = x;
                        float y = strIn.readShort();
                        verts[shape][ix++] = y;
                        float z = strIn.readShort();
                        verts[shape][ix++] = z;
                        verts[shape][ix++] = 0.0f;
                        i++;
                        continue;
                    }
                    // Outline vertices are (short x, signed byte y) pairs. A (0, 0) pair ends the
                    // run and appends a copy of the run at z = 73, so the file's vertex count
                    // includes those copies.
                    if (!parse)
                    {
                        runStart = i;
                    }
                    float x = strIn.readShort();
                    float y = strIn.readByte();
                    if (x == 0f && y == 0)
                    {
                        // end of an outline: repeat it as the extruded back face
                        parse = false;
                        int runEnd = i;
                        for (int j = runStart; j < runEnd; j++)
                        {
                            verts[shape][ix++] = verts[shape][j * 4];
                            verts[shape][ix++] = verts[shape][j * 4 + 1];
                            verts[shape][ix++] = 73.0f;
                            verts[shape][ix++] = 0.0f;
                            i++;
                        }

                    }
                    else
                    {
                        verts[shape][ix++] = x;
                        verts[shape][ix++] = y;
                        verts[shape][ix++] = 0.0f;
                        verts[shape][ix++] = 0.0f;
                        parse = true;
                        i++;
                    }
                }

                ix = 0;
                for (int j = 0; j < faceCount; j++)
                {
                    // Face indices are single unsigned bytes, so a model can use at most 256
                    // vertices; kind 0 is set here, and applyFlags changes it later.
                    int v0 = strIn.readUnsignedByte();
                    faceVerts[shape][ix++] = v0;
                    int v1 = strIn.readUnsignedByte();
                    faceVerts[shape][ix++] = v1;
                    int v2 = strIn.readUnsignedByte();
                    faceVerts[shape][ix++] = v2;
                    faceVerts[shape][ix++] = 0;
                }

                // computeBounds must run before computeNormals so the mesh is centred, although
                // the normals depend only on edge directions.
                computeBounds(shape);
                computeNormals(shape);
            }
        }
        finally
        {
            strReadIn.close();
        }
        return shape;
    }

    /**
     * With a licence, a click in the left strip goes up one level. A click on a slot with a
     * submenu goes back if that submenu is the parent, and otherwise pushes it. A click on a slot
     * with a URL opens it in the slot's own frame, in the frame named by a parameter, or in the
     * current page. Without a licence every click brings up the notice window.
     */
    public final boolean mouseDown(Event event, int x, int y)
    {
        if (licensed)
        {
            int backWidth = viewHeight / 10;
            int col = selSlot;
            if (x > 0 & x < backWidth)
            {
                if (depth > 0)
                {
                    depth--;
                }
            }
            else
            {
                boolean linking = linkTarget[path[depth]][col] != -1;
                if (linking)
                {
                    if (depth > 0 && linkTarget[path[depth]][col] == path[depth - 1])
                    {
                        depth--;
                    }
                    else
                    {
                        path[depth + 1] = linkTarget[path[depth]][col];
                        depth++;
                    }
                }
                else
                {
                    if (linkUrl[path[depth]][col] != null)
                    {
                        if (linkFrame[path[depth]][col] != null)
                        {
                            getAppletContext().showDocument(linkUrl[path[depth]][col], linkFrame[path[depth]][col]);
                        }
                        else
                        {
                            if (useDocTarget)
                            {
                                getAppletContext().showDocument(linkUrl[path[depth]][col], getParameter(unscramble(";\032Z2\024;")));
                            }
                            else
                            {
                                getAppletContext().showDocument(linkUrl[path[depth]][col]);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            lware.show();
            lware.toFront();
            lware.requestFocus();
        }
        return true;
    }

    /**
     * Only sets values that updateMenu reads on the next frame: the vertical offset from centre
     * drives spin and the horizontal offset drives tilt. Example with viewHeight 200, y = 150 and
     * mouseScale 0.5: -((100 - 150) × 0.5 / 200) × 2 = 0.25 rad added to yaw per frame.
     */
    public final boolean mouseMove(Event event, int x, int y)
    {
        mouseX = x;
        dragX = -((viewHeight / 2 - y) * mouseScale / viewHeight) * 2.0f;
        dragY = -((viewWidth / 2 - x) * mouseScale / viewWidth) * 2.0f;
        return true;
    }

    /**
     * Reads the tuning parameters, loads one of two font model files with its matching width
     * table, then sets up the labels, light and camera. applyFlags must come before setupGeometry
     * so the letter copies inherit it. With the eye at z = -140 and the target at z = 160,
     * computeCamera gets dx = 0 and skips the yaw turn. The view is then a plain shift of +140 in
     * z, so anchors placed at z = 160 end up 300 units deep.
     */
    public void loadConfig()
            throws IOException
    {
        mouseScale = parseIntOr(getParameter(unscramble("\"\024]&\024<\030I9\024")), 500) / 1000.0f;
        // These override the constructor's slideSpeed of 15 and damping of 0.5.
        slideSpeed = parseIntOr(getParameter(unscramble("<\027A1\024<\013M0\025")), 5);
        damping = 0.0f;
        sensitivity = parseIntOr(getParameter(unscramble("<\036F&\030;\022^<\0056")), 2);
        int fontStyle = Integer.valueOf(getParameter(unscramble(")\024F!"))).intValue();
        if (fontStyle == 0)
        {
            loadModel(unscramble(")\024F!Aa\037I!"), 0);
            charWidths = wideCharWidths;
        }
        else
        {
            loadModel(unscramble(")\024F!@a\037I!"), 0);
            charWidths = narrowCharWidths;
        }
        applyFlags();
        setupGeometry();
        addLight(0.0f, 0.0f, -40.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.02F);
        addView(pixels, canvasWidth, canvasHeight);
        setPosition(0, 0.0f, 0.0f, -140f);
        setTarget(0, 0.0f, 0.0f, 160f);
    }

    /**
     * Draws only once the frame image exists, since init may still be running.
     */
    public final void paint(Graphics graphics)
    {
        if (frameImage != null)
        {
            paintFrame(graphics);
        }
    }

    /**
     * Blocks until the grab finishes; if interrupted, the target array may be only partly filled.
     */
    void grabPixels(Image image, int x, int y, int width, int height, int pixels[], int offset, int scansize)
    {
        PixelGrabber px = new PixelGrabber(image, x, y, width, height, pixels, offset, scansize);
        try
        {
            px.grabPixels();
        }
        catch (InterruptedException _ex) { }
    }

    /**
     * When imageReady is set, it waits in 8 ms steps for imageUpdate to report a complete overlay
     * frame, then clears the flag for the next frame. After that it draws the overlay onto the
     * offscreen image.
     */
    public synchronized void flushFrame()
    {
        if (imageReady)
        {
            notifyAll();
            do
            {
                if (imgDone) break;
                Thread.yield();
                try
                {
                    Thread.sleep(8L);
                }
                catch (InterruptedException _ex) { }
            }
            while (true);
            imgDone = false;
        }
        offGfx.drawImage(overlayImage, overlayX, overlayY, this);
    }

    /**
     * Tells the image that pixels changed: newPixels for the memory source, or a fresh production
     * run for the fallback producer.
     */
    public final void pushPixels()
    {
        try
        {
            if (usesPixelSource)
            {
                pixelSource.newPixels();
                return;
            }
            producer.startProduction(producer.getConsumer());
        }
        catch (NoSuchMethodError _ex) { }
    }

    /**
     * Projects each vertex with its world matrix, which already includes the view. screen x =
     * centre + x × (256 / z) × cw / 320, and y uses -ch / 200. Example for a 320×200 view and
     * vertex (50, 20, 256): t = 1, giving pixel (210, 80), stored × 65536. Normals get the
     * rotation only. Each vertex gets outcode bits 1, 2 (left, right), 4, 8 (above, below), 16
     * (too near) and 32 (too far).
     */
    public void computeVertices(int shape)
    {
        float[] verts = this.verts[shape];
        int[] screen = screenPos[shape];
        byte[] flags = faceFlags[shape];
        float[] normals = this.normals[shape];
        float[] viewNormals = this.viewNormals[shape];
        int vertCount = this.vertCount[shape];
        float[] m = worldBones[shape];
        int cw = camSize[camera][0];
        int ch = camSize[camera][1];
        float fa = cw / 320.0f;
        float fb = -ch / 200.0f;
        float fc = cw / 2;
        float fd = ch / 2;
        float fe = screenMin + 1;
        float ff = screenBase - 1;
        float m0 = m[0];
        float m1 = m[1];
        float m2 = m[2];
        float m3 = m[3];
        float m4 = m[4];
        float m5 = m[5];
        float m6 = m[6];
        float m7 = m[7];
        float m8 = m[8];
        float m9 = m[9];
        float m10 = m[10];
        float m11 = m[11];
        int idx = 0;
        for (int i = 0; i < vertCount; i++)
        {
            float x = verts[idx];
            float y = verts[idx + 1];
            float z = verts[idx + 2];
            float tx = (x * m0) + (y * m3) + (z * m6) + m9;
            float ty = (x * m1) + (y * m4) + (z * m7) + m10;
            float tz = (x * m2) + (y * m5) + (z * m8) + m11;
            float t = 256.0f / tz;
            float sx = tx * t * fa;
            float sy = ty * t * fb;
            screen[idx] = (int)((sx + fc) * 65536f);
            screen[idx + 1] = (int)((sy + fd) * 65536f);
            screen[idx + 2] = (int)tz;
            float a = normals[idx];
            float b = normals[idx + 1];
            float c = normals[idx + 2];
            viewNormals[idx] = (a * m0) + (b * m3) + (c * m6);
            viewNormals[idx + 1] = (a * m1) + (b * m4) + (c * m7);
            viewNormals[idx + 2] = (a * m2) + (b * m5) + (c * m8);
            idx += 4;
            byte fl = 0;
            if (sx < -fc)
            {
                fl = (byte)(fl | 0x1);
            }
            if (sx > fc)
            {
                fl = (byte)(fl | 0x2);
            }
            if (sy < -fd)
            {
                fl = (byte)(fl | 0x4);
            }
            if (sy > fd)
            {
                fl = (byte)(fl | 8);
            }
            if (tz < fe)
            {
                fl = (byte)(fl | 0x10);
            }
            if (tz > ff)
            {
                fl = (byte)(fl | 0x20);
            }
            flags[i] = fl;
        }

    }

    /**
     * Positions the characters of slot j's label on menu i. Slot j sits at angle j × 45 degrees,
     * with y and z offsets tracing a ring around the anchor. Letters A to Z map to shapes 1 to 26
     * through ASCII minus 64, and other characters become gaps of labelGap. The label is centred,
     * and menuWidth grows to the widest label. Example "AB" with wide widths: total 56, so A is
     * centred at -28 + 14 = -14 and B at 14.
     */
    public void layoutLabel(int i, int j, String s)
    {
        float xa = 0.0f;
        float ya = 0.0f;
        float za = 0.0f;
        switch (j)
        {
            case 0:
                xa = 0.0f;
                ya = halfRadius + halfLabel;
                break;

            case 1:
                xa = 45.0f * degToRad;
                ya = halfRadiusDiag + halfLabel;
                za = halfRadiusDiag + halfLabelDiag;
                break;

            case 2:
                xa = 90.0f * degToRad;
                za = halfRadius + halfLabel;
                break;

            case 3:
                xa = 135.0f * degToRad;
                ya = -halfRadiusDiag - halfLabel;
                za = halfRadiusDiag + halfLabelDiag;
                break;

            case 4:
                xa = 180.0f * degToRad;
                ya = -halfRadius - halfLabel;
                break;

            case 5:
                xa = 225.0f * degToRad;
                ya = -halfRadiusDiag - halfLabel;
                za = -halfRadiusDiag - halfLabelDiag;
                break;

            case 6:
                xa = 270.0f * degToRad;
                za = -halfRadius - halfLabel;
                break;

            case 7:
                xa = 315.0f * degToRad;
                ya = halfRadiusDiag + halfLabel;
                za = -halfRadiusDiag - halfLabelDiag;
                break;

            default:
                break;
        }
        float p = 0.0f;
        int ltrList[] = new int[s.length()];
        for (int i2 = 0; i2 < s.length(); i2++)
        {
            int l = s.charAt(i2) - 64;
            boolean ok = l > 0;
            ok &= l < 27;
            if (ok)
            {
                ltrList[i2] = l;
                p += charWidths[l];
            }
            else
            {
                ltrList[i2] = l;
                p += labelGap;
            }
        }

        if (menuWidth[i] < p)
        {
            menuWidth[i] = p;
        }
        float dp = -(p / 2.0f);
        for (int l2 = 0; l2 < s.length(); l2++)
        {
            int l = ltrList[l2];
            if (l > 0)
            {
                labelShapes[i][j][l2] = copyShape(l);
                labelOffsets[i][j][l2 * 4] = ya;
                labelOffsets[i][j][l2 * 4 + 1] = za;
                labelOffsets[i][j][l2 * 4 + 2] = xa;
                // Integer division halves the width, so a 19-wide letter is centred 9 units past
                // its start.
                labelOffsets[i][j][l2 * 4 + 3] = dp + charWidths[l] / 2;
                dp += charWidths[l];
            }
            else
            {
                labelShapes[i][j][l2] = -1;
                dp += labelGap;
            }
        }

    }

    /**
     * Rasterises faces in the given order, so the caller must pass them sorted far to near. Each
     * key unpacks to a shape (high bits) and a face (low 16 bits), and the face's kind picks the
     * texture or gradient table. Kinds above 2 would index past the three gradient tables.
     */
    public void drawFaces(int[] faceKeys, int faceKeyCount, int[] camFaces)
    {
        int cw = camSize[camera][0];
        int ch = camSize[camera][1];
        int[] a = triA;
        int[] b = triB;
        int[] c = triC;
        for (int fkc = 0; fkc < faceKeyCount; fkc++)
        {
            int fk = faceKeys[fkc];
            int shape = fk >> 16;
            int f = fk & 65535;
            if (shape == 32767)
            {
                continue;
            }
            int[] faces = faceVerts[shape];
            int[] screen = screenPos[shape];
            int[] shade = vertexShade[shape];
            int[] uvs = this.uvs[shape];
            int i0 = faces[f << 2];
            int i1 = faces[(f << 2) + 1];
            int i2 = faces[(f << 2) + 2];
            int kind = faces[(f << 2) + 3];
            a[0] = screen[i0 << 2];
            a[1] = screen[(i0 << 2) + 1];
            b[0] = screen[i1 << 2];
            b[1] = screen[(i1 << 2) + 1];
            c[0] = screen[i2 << 2];
            c[1] = screen[(i2 << 2) + 1];
            // Rounds each 16.16 screen coordinate up to the next whole pixel: 0x18000 (1.5)
            // becomes 0x20000 (2.0).
            a[0] = a[0] + 65535 & ~65535;
            a[1] = a[1] + 65535 & ~65535;
            b[0] = b[0] + 65535 & ~65535;
            b[1] = b[1] + 65535 & ~65535;
            c[0] = c[0] + 65535 & ~65535;
            c[1] = c[1] + 65535 & ~65535;
            a[4] = shade[i0];
            b[4] = shade[i1];
            c[4] = shade[i2];
            if (textureMode)
            {
                a[2] = uvs[i0 << 1];
                a[3] = uvs[(i0 << 1) + 1];
                b[2] = uvs[i1 << 1];
                b[3] = uvs[(i1 << 1) + 1];
                c[2] = uvs[i2 << 1];
                c[3] = uvs[(i2 << 1) + 1];
                if (kind == 0)
                {
                    rasterTextured(a, b, c, sideTexture, camFaces, cw, ch);
                }
                else
                {
                    if (kind == 1)
                    {
                        rasterTextured(a, b, c, frontTexture, camFaces, cw, ch);
                    }
                    else
                    {
                        rasterTextured(a, b, c, texture, camFaces, cw, ch);
                    }
                }
            }
            else
            {
                rasterShaded(a, b, c, gradients[kind], camFaces, cw, ch);
            }
        }

    }

    /**
     * Sorts the collected faces far to near, marks the selected label, draws, and then removes the
     * mark again in the same frame.
     */
    public void drawAll()
    {
        sortFaces(faceIds, faceDepths, drawCount, sortedFaces, sortBuckets);
        highlightFaces();
        drawFaces(sortedFaces, drawCount, camFaces[camera]);
        restoreFaces();
    }

    /**
     * Fills the 3×3 rotation from three angles through their sines and cosines and puts x, y, z in
     * the translation row. With all arguments 0 every sine is 0 and every cosine 1, which gives
     * the identity that updateMenu and drawLabel rely on.
     */
    public void setMatrixFromAngles(float matSrc[], float ax, float ay, float az, float x, float y, float z)
    {
        float sa = (float)Math.sin(ax);
        float ca = (float)Math.cos(ax);
        float sb = (float)Math.sin(ay);
        float cb = (float)Math.cos(ay);
        float sg = (float)Math.sin(az);
        float cg = (float)Math.cos(az);
        float sasg = sa * sg;
        float sacg = sa * cg;
        matSrc[0] = cb * cg + sasg * sb;
        matSrc[3] = sacg * sb - sg * cb;
        matSrc[6] = sb * ca;
        matSrc[1] = sg * ca;
        matSrc[4] = ca * cg;
        matSrc[7] = -sa;
        matSrc[2] = sasg * cb - sb * cg;
        matSrc[5] = sb * sg + sacg * cb;
        matSrc[8] = ca * cb;
        matSrc[9] = x;
        matSrc[10] = y;
        matSrc[11] = z;
    }

    /**
     * The render thread. It sizes the popup, sets the priority and waits once for the overlay. It
     * then loops while thread is non-null, with this per-frame order: clear or fade, place menus,
     * transform and collect, sort and draw, filter, publish pixels, paint, delay.
     */
    public void run()
    {
        int i;
        if (windowMode)
        {
            resizeFrame();
        }
        Thread.currentThread().setPriority(threadPrio);
        fps = 0;
        Graphics g = getGraphics();
        if (overlayImage != null && !imageReady)
        {
            imageReady = waitForImage();
        }
        System.gc();
        while (thread != null)
        {
            fps++;
            if (fadeTrails)
            {
                for (i = 0; i < pixelCount; i++)
                {
                    // Masking with 0xFEFEFE before the shift halves each channel without the low
                    // bit of one channel spilling into the next.
                    pixels[i] = (pixels[i] & 0xfefefe) >> 1;
                }
            }
            else
            {
                System.arraycopy(clearColors, 0, pixels, 0, pixelCount);
            }
            updateMenu();
            renderFrame();
            drawAll();
            postProcess();
            if (++frameCount == gcEvery)
            {
                System.gc();
                frameCount = 0;
            }
            try
            {
                pushPixels();
            }
            catch (NoSuchMethodError _ex) { }
            paintFrame(g);
            frameDelay();
        }
    }

    /**
     * Filters interior pixels in place, from (1, 1) to one short of each edge. The index skips 2
     * at each row end to pass the right border and the next row's left border. Effect 1 weights
     * the pixel by 1/2 and each of its four neighbours by 1/8, a total of 1, so no channel can
     * overflow. Because the filter works in place, the left and upper neighbours are already
     * filtered.
     */
    public void postProcess()
    {
        int effect = this.effect;
        int[] pixels = this.pixels;
        int x = 0;
        int y = 0;
        int p = canvasWidth + 1;
        if (effect == 1)
        {
            for (y = 1; y < canvasHeight - 1; y++)
            {
                for (x = 1; x < canvasWidth - 1; x++)
                {
                    pixels[p] = ((pixels[p] & 0xfefefe) >> 1) + ((pixels[p + 1] & 0xf8f8f8) >> 3) + ((pixels[p - 1] & 0xf8f8f8) >> 3) + ((pixels[p + canvasWidth] & 0xf8f8f8) >> 3) + ((pixels[p - canvasWidth] & 0xf8f8f8) >> 3);
                    p++;
                }

                p += 2;
            }

        }
        else
        {
            if (effect == 2)
            {
                for (y = 1; y < canvasHeight - 1; y++)
                {
                    for (x = 1; x < canvasWidth - 1; x++)
                    {
                        // Effect 2 adds half the pixel to a quarter of each neighbour, a total of
                        // 1.5, and saturates each channel. Example: all 200 gives 100 + 4 × 50 =
                        // 300, clamped to 255. Each quarter is at most 62 per channel, so the
                        // neighbour sum stays below 256 and no channel carries into the next.
                        int c = (pixels[p] & 0xfefefe) >> 1;
                        int l = ((pixels[p + 1] & 0xf8f8f8) >> 2) + ((pixels[p - 1] & 0xf8f8f8) >> 2) + ((pixels[p + canvasWidth] & 0xf8f8f8) >> 2) + ((pixels[p - canvasWidth] & 0xf8f8f8) >> 2);
                        int r = c & 0xff0000;
                        int _r = l & 0xff0000;
                        if ((r + _r) > 0xff0000)
                        {
                            r = 0xff0000;
                        }
                        else
                        {
                            r += _r;
                        }
                        int g = c & 0xff00;
                        int _g = l & 0xff00;
                        if ((g + _g) > 65280)
                        {
                            g = 65280;
                        }
                        else
                        {
                            g += _g;
                        }
                        int b = c & 0xff;
                        int _b = l & 0xff;
                        if ((b + _b) > 255)
                        {
                            b = 255;
                        }
                        else
                        {
                            b += _b;
                        }
                        pixels[p] = r | g | b;
                        p++;
                    }

                    p += 2;
                }

            }
        }
    }

    /**
     * Diagonal scale with no translation; drawLabel uses it to stretch the wheel along z only.
     */
    public void setScale(float matSrc[], float x, float y, float z)
    {
        matSrc[0] = x;
        matSrc[1] = 0.0f;
        matSrc[2] = 0.0f;
        matSrc[3] = 0.0f;
        matSrc[4] = y;
        matSrc[5] = 0.0f;
        matSrc[6] = 0.0f;
        matSrc[7] = 0.0f;
        matSrc[8] = z;
        matSrc[9] = 0.0f;
        matSrc[10] = 0.0f;
        matSrc[11] = 0.0f;
    }

    /**
     * Shifts b down by s inside the range lo to hi, wrapping past lo to the top. Example: '2' (50)
     * shifted by 3 is 47, below 48, so the result is 57 - (48 - 47 - 1) = 57, which is '9'.
     */
    byte wrapByte(int b, int s, int lo, int hi)
    {
        int shifted = b - s;
        if (shifted >= lo)
        {
            return (byte)shifted;
        }
        return (byte)(hi - (lo - shifted - 1));
    }

    public void setEnabled(int shape, int state)
    {
        shapeEnabled[shape] = state;
    }

    public void setPosition(int cam, float x, float y, float z)
    {
        camPos[cam][0] = x;
        camPos[cam][1] = y;
        camPos[cam][2] = z;
    }

    public void setPositionParent(int cam, int parent)
    {
        camParent[cam][0] = parent;
    }

    public void setBoneRest(int bone, float[] m)
    {
        System.arraycopy(m, 0, boneRest[bone], 0, 12);
    }

    public void setRestBone(int shape, float[] m)
    {
        System.arraycopy(m, 0, restBones[shape], 0, 12);
    }

    public void setParentIndex(int shape, int parent)
    {
        boneParent[shape] = parent;
    }

    public void setTarget(int cam, float x, float y, float z)
    {
        camPos[cam][3] = x;
        camPos[cam][4] = y;
        camPos[cam][5] = z;
    }

    public void setTargetParent(int cam, int parent)
    {
        camParent[cam][1] = parent;
    }

    /**
     * Builds the view matrix from the eye and target, first moving either point into the world
     * through its parent shape if one is set. Pitch comes from dy over the distance. A yaw turn is
     * added only when both dx and dz are non-zero. The translation row is the eye negated and
     * rotated, so the eye maps to the origin.
     */
    public void computeCamera()
    {
        float[] m = viewMatrix;
        float[] m2 = matTmp;
        int cam = camera;
        float ex = camPos[cam][0];
        float ey = camPos[cam][1];
        float ez = camPos[cam][2];
        float tx = camPos[cam][3];
        float ty = camPos[cam][4];
        float tz = camPos[cam][5];
        if (camParent[cam][0] != -1)
        {
            int par = camParent[cam][0];
            float m0 = worldBones[par][0];
            float m1 = worldBones[par][1];
            float m2bis = worldBones[par][2];
            float m3 = worldBones[par][3];
            float m4 = worldBones[par][4];
            float m5 = worldBones[par][5];
            float m6 = worldBones[par][6];
            float m7 = worldBones[par][7];
            float m8 = worldBones[par][8];
            float m9 = worldBones[par][9];
            float m10 = worldBones[par][10];
            float m11 = worldBones[par][11];
            float ax = ex;
            float ay = ey;
            float az = ez;
            ex = (ax * m0) + (ay * m3) + (az * m6) + m9;
            ey = (ax * m1) + (ay * m4) + (az * m7) + m10;
            ez = (ax * m2bis) + (ay * m5) + (az * m8) + m11;
        }
        if (camParent[cam][1] != -1)
        {
            int par = camParent[cam][1];
            float m0 = worldBones[par][0];
            float m1 = worldBones[par][1];
            float m2bis = worldBones[par][2];
            float m3 = worldBones[par][3];
            float m4 = worldBones[par][4];
            float m5 = worldBones[par][5];
            float m6 = worldBones[par][6];
            float m7 = worldBones[par][7];
            float m8 = worldBones[par][8];
            float m9 = worldBones[par][9];
            float m10 = worldBones[par][10];
            float m11 = worldBones[par][11];
            float ax = tx;
            float ay = ty;
            float az = tz;
            tx = (ax * m0) + (ay * m3) + (az * m6) + m9;
            ty = (ax * m1) + (ay * m4) + (az * m7) + m10;
            tz = (ax * m2bis) + (ay * m5) + (az * m8) + m11;
        }

        double dx = ex - tx;
        double dy = ey - ty;
        double dz = ez - tz;
        // Uses the full 3D distance, so sinPitch lies in [-1, 1] and the cosine below stays real
        // unless the eye and target coincide.
        double sinPitch = dy / Math.sqrt(dz * dz + dy * dy + dx * dx);
        double cosPitch = Math.sqrt(1.0 - sinPitch * sinPitch);
        m[0] = 1.0f;
        m[1] = 0.0f;
        m[2] = 0.0f;
        m[3] = 0.0f;
        m[4] = 1.0f;
        m[5] = 0.0f;
        m[6] = 0.0f;
        m[7] = 0.0f;
        m[8] = 1.0f;
        boolean ok = dz != 0.0;
        ok &= dx != 0.0;
        if (ok)
        {
            double flat = Math.sqrt(dx * dx + dz * dz);
            double cosy = dz / flat;
            double siny = dx / flat;
            m2[0] = (float)-cosy;
            m2[1] = 0.0f;
            m2[2] = (float)-siny;
            m2[3] = 0.0f;
            m2[4] = 1.0f;
            m2[5] = 0.0f;
            m2[6] = (float)siny;
            m2[7] = 0.0f;
            m2[8] = (float)-cosy;
            multiplyMatrix(m, m2);
        }
        m2[0] = 1.0f;
        m2[1] = 0.0f;
        m2[2] = 0.0f;
        m2[3] = 0.0f;
        m2[4] = (float)cosPitch;
        m2[5] = (float)-sinPitch;
        m2[6] = 0.0f;
        m2[7] = (float)sinPitch;
        m2[8] = (float)cosPitch;
        multiplyMatrix(m, m2);
        m[9] = -ex * m[0] - ey * m[3] - ez * m[6];
        m[10] = -ex * m[1] - ey * m[4] - ez * m[7];
        m[11] = -ex * m[2] - ey * m[5] - ez * m[8];
    }

    /**
     * Places menu ix with its horizontal offset iy and extra depth iz. The anchor gets the wheel's
     * three angles and position but stays disabled, and it becomes the parent of the wheel and of
     * every letter. The wheel gets a z scale matching the label length, and each letter gets its
     * slot angle and offsets relative to the anchor.
     */
    public void drawLabel(int ix, int iy, int iz)
    {
        int anchor = anchorShape[ix];
        setMatrixFromAngles(mtxA, orbitX, pitch, yaw, iy, 0.0f, 160 + iz);
        setRestBone(anchor, mtxA);
        setEnabled(anchor, 0);
        setScale(mtxB, 1.0f, 1.0f, itemScale[ix]);
        setMatrixFromAngles(mtxA, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        multiplyMatrix(mtxA, mtxB);
        setRestBone(wheelShape[ix], mtxA);
        setEnabled(wheelShape[ix], 1);
        setParentIndex(wheelShape[ix], anchor);
        for (int i = 0; i < slotsPerItem; i++)
        {
            if (labelOffsets[ix][i] != null)
            {
                for (int j = 0; j < subCounts[ix][i]; j++)
                {
                    if (labelShapes[ix][i][j] == -1)
                    {
                        continue;
                    }
                    // The stored y and z offsets become the x and y translation and the
                    // along-label offset the z translation, with a fixed -90 degree second angle.
                    setMatrixFromAngles(mtxA, labelOffsets[ix][i][j * 4 + 2], -90.0f * degToRad, 0.0f, labelOffsets[ix][i][j * 4], labelOffsets[ix][i][j * 4 + 1],
                            labelOffsets[ix][i][j * 4 + 3]);
                    setRestBone(labelShapes[ix][i][j], mtxA);
                    setEnabled(labelShapes[ix][i][j], 1);
                    setParentIndex(labelShapes[ix][i][j], anchor);
                }

            }
        }

    }

    // counting sort of the face ids by their depth keys
    public void sortFaces(int[] ids, int[] keys, int count, int[] sorted, int[] buckets)
    {
        int offset = 0;
        for (int i = 0; i < 512; i++)
        {
            buckets[i] = 0;
        }

        for (int i = 0; i < count; i++)
        {
            buckets[keys[i]]++;
        }

        for (int i = 0; i < 512; i++)
        {
            int cnt = buckets[i];
            if (cnt != 0)
            {
                buckets[i] = offset;
                offset += cnt;
            }
        }

        for (int i = 0; i < count; i++)
        {
            int key = keys[i];
            sorted[buckets[key]] = ids[i];
            buckets[key]++;
        }

    }

    /**
     * Starts the render thread once; in window mode the popup is sized and shown first.
     */
    public synchronized void start()
    {
        if (thread == null)
        {
            thread = new Thread(this);
            if (windowMode)
            {
                resizeFrame();
                popup.show();
            }
            thread.start();
        }
    }

    /**
     * Stops the render thread, hides the popup and clears the field, which also ends run's loop.
     */
    public synchronized void stop()
    {
        if (thread != null && thread.isAlive())
        {
            thread.stop();
        }
        if (windowMode)
        {
            popup.hide();
        }
        thread = null;
    }

    /**
     * Draws a texture-mapped triangle into a w×h int buffer. It sorts the vertices by row, then
     * fills the rows from the top vertex to the middle and from the middle to the bottom. Each
     * span covers x from left up to, but not including, right, stepping u and v by the same step
     * along every span. A triangle whose middle row has zero width is skipped.
     */
    public void rasterTextured(int[] _p0, int[] _p1, int[] _p2, int[] tex, int[] pixels, int w, int h)
    {
        int dxdyab = 0;
        int dxdyac = 0;
        int dxdybc = 0;
        int dudyac = 0;
        int dvdyac = 0;
        int p0 = _p0[1] >> 16;
        int p1 = _p1[1] >> 16;
        int p2 = _p2[1] >> 16;
        if (p0 > p1)
        {
            int[] tmp = _p0;
            _p0 = _p1;
            _p1 = tmp;
            int itmp = p0;
            p0 = p1;
            p1 = itmp;
        }
        if (p0 > p2)
        {
            int[] tmp = _p0;
            _p0 = _p2;
            _p2 = tmp;
            int itmp = p0;
            p0 = p2;
            p2 = itmp;
        }
        if (p1 > p2)
        {
            int[] tmp = _p1;
            _p1 = _p2;
            _p2 = tmp;
            int itmp = p1;
            p1 = p2;
            p2 = itmp;
        }
        int dyab = p1 - p0;
        int dyac = p2 - p0;
        int dybc = p2 - p1;
        if (dyac != 0)
        {
            dxdyac = (_p2[0] - _p0[0]) / dyac;
            dudyac = (_p2[2] - _p0[2]) / dyac;
            dvdyac = (_p2[3] - _p0[3]) / dyac;
        }
        if (dyab != 0)
        {
            dxdyab = (_p1[0] - _p0[0]) / dyab;
        }
        if (dybc != 0)
        {
            dxdybc = (_p2[0] - _p1[0]) / dybc;
        }
        // long edge at the height of the middle vertex
        int xm = dyab * dxdyac + _p0[0];
        int um = dyab * dudyac + _p0[2];
        int vm = dyab * dvdyac + _p0[3];
        int span = xm - _p1[0] >> 16;
        if (span != 0)
        {
            // Packs u and v into one int: u's whole part lands in bits 24 to 31 with 8 fraction
            // bits below it, and v's whole part in bits 8 to 15. A single add steps both, and the
            // lookup v × 256 + u reads the 256×256 texture.
            int du = ((um - _p1[2]) / span & 0xffff00) << 8 | ((vm - _p1[3]) / span & 0xffff00) >> 8;
            int xLimit = w << 16;
            int yv = p0;
            int yMid = p1;
            int yEnd = p2;
            int xa = _p0[0];
            int xb = xa;
            int v = (_p0[2] & 0xffff00) << 8 | (_p0[3] & 0xffff00) >> 8;
            if (dyab != 0)
            {
                int stepA;
                int stepB;
                int dv;
                // If the long edge at the middle row lies right of the middle vertex, the short
                // edge is on the left, so it sets the left step and the texture step down that
                // side.
                if (xm >= _p1[0])
                {
                    stepA = dxdyab;
                    stepB = dxdyac;
                    dv = ((_p1[2] - _p0[2]) / dyab & 0xffff00) << 8 | ((_p1[3] - _p0[3]) / dyab & 0xffff00) >> 8;
                }
                else
                {
                    stepA = dxdyac;
                    stepB = dxdyab;
                    dv = (dudyac & 0xffff00) << 8 | (dvdyac & 0xffff00) >> 8;
                }
                int dp = yv * w;
                for (; yv < yMid; yv++)
                {
                    int p = (xa >> 16) + dp;
                    int end = (xb >> 16) + dp;
                    int _v = v;
                    // Rows outside the buffer are stepped over but not drawn. Spans are cut at the
                    // right edge, and at the left edge they skip ahead in the texture by the
                    // number of hidden pixels.
                    if (yv >= 0 && yv < h)
                    {
                        if (xb >= xLimit)
                        {
                            end = dp + w - 1;
                        }
                        if (xa < 0)
                        {
                            _v += du * (dp - p);
                            p = dp;
                        }
                        while (p < end)
                        {
                            pixels[p++] = tex[_v >> 24 & 0xff | _v & 0xff00];
                            _v += du;
                        }
                    }
                    xa += stepA;
                    xb += stepB;
                    v += dv;
                    dp += w;
                }
            }
            if (dybc != 0)
            {
                int xl;
                int xr;
                int stepA;
                int stepB;
                int v2;
                int dv;
                if (xm >= _p1[0])
                {
                    xl = _p1[0];
                    xr = xm;
                    stepA = dxdybc;
                    stepB = dxdyac;
                    v2 = (_p1[2] & 0xffff00) << 8 | (_p1[3] & 0xffff00) >> 8;
                    dv = ((_p2[2] - _p1[2]) / dybc & 0xffff00) << 8 | ((_p2[3] - _p1[3]) / dybc & 0xffff00) >> 8;
                }
                else
                {
                    xl = xm;
                    xr = _p1[0];
                    stepA = dxdyac;
                    stepB = dxdybc;
                    v2 = (um & 0xffff00) << 8 | (vm & 0xffff00) >> 8;
                    dv = (dudyac & 0xffff00) << 8 | (dvdyac & 0xffff00) >> 8;
                }
                int dp = yMid * w;
                for (; yMid < yEnd; yMid++)
                {
                    int p = (xl >> 16) + dp;
                    int end = (xr >> 16) + dp;
                    int _v = v2;
                    if (yMid >= 0 && yMid < h)
                    {
                        if (xr >= xLimit)
                        {
                            end = dp + w - 1;
                        }
                        if (xl < 0)
                        {
                            _v += du * (dp - p);
                            p = dp;
                        }
                        while (p < end)
                        {
                            pixels[p++] = tex[_v >> 24 & 0xff | _v & 0xff00];
                            _v += du;
                        }
                    }
                    xl += stepA;
                    xr += stepB;
                    v2 += dv;
                    dp += w;
                }
                return;
            }
        }
    }

    /**
     * Draws a triangle with brightness interpolated across it, using brightness whole parts 0 to
     * 255 as indexes into a colour ramp. The vertex sort and edge stepping match rasterTextured,
     * but rows and spans here include both ends, so the middle row is drawn by both halves.
     * Intermediate values live in fields rather than locals.
     */
    public void rasterShaded(int _p0[], int _p1[], int _p2[], int tex[], int pixels[], int w, int h)
    {
        topY = _p0[1] >> 16;
        midY = _p1[1] >> 16;
        bottomY = _p2[1] >> 16;
        if (topY > midY)
        {
            int _p[] = _p0;
            _p0 = _p1;
            _p1 = _p;
            tmpInt = topY;
            topY = midY;
            midY = tmpInt;
        }
        if (topY > bottomY)
        {
            int _p[] = _p0;
            _p0 = _p2;
            _p2 = _p;
            tmpInt = topY;
            topY = bottomY;
            bottomY = tmpInt;
        }
        if (midY > bottomY)
        {
            int _p[] = _p1;
            _p1 = _p2;
            _p2 = _p;
            tmpInt = midY;
            midY = bottomY;
            bottomY = tmpInt;
        }
        lenA = midY - topY;
        lenB = bottomY - topY;
        lenC = bottomY - midY;
        if (lenB != 0)
        {
            stepTc = (_p2[0] - _p0[0]) / lenB;
            stepTa = (_p2[4] - _p0[4]) / lenB;
        }
        if (lenA != 0)
        {
            stepTb = (_p1[0] - _p0[0]) / lenA;
        }
        if (lenC != 0)
        {
            stepTd = (_p2[0] - _p1[0]) / lenC;
        }
        shadeX = lenA * stepTc + _p0[0];
        shadeY = lenA * stepTa + _p0[4];
        span = shadeX - _p1[0] >> 16;
        if (span != 0)
        {
            rightLimit = w << 16;
            upperY = topY;
            lowerY = midY;
            lowerEndY = bottomY;
            leftX = _p0[0];
            rightX = leftX;
            shadeTmp = _p0[4];
            // Only the whole part of the shade (bits 16 to 23) sets the step across a span.
            shadeStep = ((shadeY & 0xff0000) - (_p1[4] & 0xff0000)) / span;
            if (lenA != 0)
            {
                if (shadeX >= _p1[0])
                {
                    stepX1 = stepTb;
                    stepX2 = stepTc;
                    stepShade = (_p1[4] - _p0[4]) / lenA;
                }
                else
                {
                    stepX1 = stepTc;
                    stepX2 = stepTb;
                    stepShade = stepTa;
                }
                rowOffset = upperY * w;
                while (upperY <= lowerY)
                {
                    xStart = (leftX >> 16) + rowOffset;
                    xEnd = (rightX >> 16) + rowOffset;
                    shadeCur = shadeTmp;
                    if (upperY >= 0 && upperY < h)
                    {
                        if (rightX >= rightLimit)
                        {
                            xEnd = rowOffset + w - 1;
                        }
                        if (leftX < 0)
                        {
                            int skipped = rowOffset - xStart;
                            shadeCur += shadeStep * skipped;
                            xStart = rowOffset;
                        }
                        while (xStart <= xEnd)
                        {
                            // Shade is clamped to 2 to 0xF80000, which keeps ramp indexes between
                            // 0 and 248.
                            if (shadeCur < 2)
                            {
                                shadeCur = 2;
                            }
                            else
                            {
                                if (shadeCur > 0xf80000)
                                {
                                    shadeCur = 0xf80000;
                                }
                            }
                            pixels[xStart++] = tex[shadeCur >> 16 & 0xff];
                            shadeCur += shadeStep;
                        }
                    }
                    leftX += stepX1;
                    rightX += stepX2;
                    shadeTmp += stepShade;
                    rowOffset += w;
                    upperY++;
                }
            }
            if (lenC != 0)
            {
                if (shadeX >= _p1[0])
                {
                    leftX = _p1[0];
                    rightX = shadeX;
                    stepX1 = stepTd;
                    stepX2 = stepTc;
                    shadeTmp = _p1[4];
                    stepShade = (_p2[4] - _p1[4]) / lenC;
                }
                else
                {
                    leftX = shadeX;
                    rightX = _p1[0];
                    stepX1 = stepTc;
                    stepX2 = stepTd;
                    shadeTmp = shadeY;
                    stepShade = stepTa;
                }
                rowOffset = lowerY * w;
                while (lowerY <= lowerEndY)
                {
                    xStart = (leftX >> 16) + rowOffset;
                    xEnd = (rightX >> 16) + rowOffset;
                    shadeCur = shadeTmp;
                    if (lowerY >= 0 && lowerY < h)
                    {
                        if (rightX >= rightLimit)
                        {
                            xEnd = rowOffset + w - 1;
                        }
                        if (leftX < 0)
                        {
                            int skipped = rowOffset - xStart;
                            shadeCur += shadeStep * skipped;
                            xStart = rowOffset;
                        }
                        while (xStart <= xEnd)
                        {
                            if (shadeCur < 2)
                            {
                                shadeCur = 2;
                            }
                            else
                            {
                                if (shadeCur > 0xf80000)
                                {
                                    shadeCur = 0xf80000;
                                }
                            }
                            pixels[xStart++] = tex[shadeCur >> 16 & 0xff];
                            shadeCur += shadeStep;
                        }
                    }
                    leftX += stepX1;
                    rightX += stepX2;
                    shadeTmp += stepShade;
                    rowOffset += w;
                    lowerY++;
                }
                return;
            }
        }
    }

    /**
     * Overridden so AWT does not clear the applet before painting, which would flicker; it paints
     * the finished frame directly.
     */
    public final void update(Graphics g)
    {
        if (frameImage != null)
        {
            paintFrame(g);
        }
    }

    /**
     * Syncs the toolkit and sleeps so that at least 10 ms pass between calls, or at least 1 ms if
     * that time has already passed. It then adds the configured frameDelayMs. Example: 4 ms since
     * lastTime gives a 6 ms sleep before the extra delay.
     */
    public synchronized void frameDelay()
    {
        Thread.yield();
        toolkit.sync();
        long sleepFor = 10L - (System.currentTimeMillis() - lastTime);
        if (sleepFor > 0)
        {
            try
            {
                Thread.sleep(sleepFor);
            }
            catch (InterruptedException e) { }
        }
        else
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e) { }
        }
        lastTime = System.currentTimeMillis();
        try
        {
            Thread.sleep(frameDelayMs);
        }
        catch (InterruptedException e) { }
    }

    /**
     * Sets defaults that init and loadConfig rely on or override, including an 8×8 menu grid,
     * letter widths for indexes 1 to 26, and scratch matrices of 12 floats.
     */
    public wheelmenu()
    {
        windowMode = false;
        rotate = false;
        statusText = unscramble("o");
        fadeTrails = false;
        bgImageMode = false;
        imgDone = false;
        imageReady = false;
        label = unscramble("8\023M0\035\"\036F ");
        licensed = false;
        useDocTarget = false;
        textureMode = false;
        keyA = 1478;
        keyB = 1476;
        triA = new int[6];
        triB = new int[6];
        triC = new int[6];
        texture = new int[65536];
        sideTexture = new int[65536];
        frontTexture = new int[65536];
        cornerTmp = new float[24];
        viewMatrix = new float[12];
        matTmp = new float[12];
        mtxA = new float[12];
        mtxB = new float[12];
        slideSpeed = 15;
        damping = 0.5f;
        sensitivity = 2.0f;
        narrowCharWidths = new int[] { 0, 19, 19, 19, 19, 19, 19, 19, 19, 15, 19, 19, 19, 23, 23, 19, 19, 23, 19, 19, 15, 19, 23, 23, 23, 23, 23 };
        wideCharWidths = new int[] { 0, 28, 28, 28, 28, 28, 28, 28, 28, 22, 28, 28, 28, 34, 34, 28, 28, 34, 28, 28, 22, 28, 34, 34, 34, 34, 34 };
        itemCount = 8;
        slotsPerItem = 8;
        radius = 75.0f;
        spacing = 32.05f;
        itemRadius = 75.0f;
        labelSize = 12.5f;
        // π / 180, for turning degrees into radians.
        degToRad = 0.017453292F;
        labelGap = 25;
    }

    /**
     * XORs each character with a key that cycles through five values by position, so applying it
     * twice gives back the input. The do-while reads chars[0] before testing the length, so
     * callers pass non-empty strings.
     */
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        // XOR each character with a repeating five-value key
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char)(key ^ chars[i]);
            i++;
        }
        while (i != length);
        return new String(chars);
    }
}
