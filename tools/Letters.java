/*
 * Turns the 26 character grids into solids and writes them, between a small anchor and an
 * eight-sided wheel, as big-endian ints, shorts and bytes. Each horizontal run of # merges with
 * identical runs below it into one rectangle, and each rectangle becomes a box. header() opens
 * every model with its counts, and faces() writes one triangle as three vertex indices. The two
 * files differ only in cell width and gap.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the letter models src/main/resources/font0.dat (wide cells) and font1.dat (narrow
// cells): model 0 the anchor, models 1-26 the block letters A-Z, model 27 the wheel.
// Run from the project's root: java tools/Letters.java
public class Letters
{
    static final String[] GLYPHS =
    {
        "####|#..#|####|#..#|#..#", "###.|#..#|###.|#..#|###.", "####|#...|#...|#...|####",
        "###.|#..#|#..#|#..#|###.", "####|#...|###.|#...|####", "####|#...|###.|#...|#...",
        "####|#...|#.##|#..#|####", "#..#|#..#|####|#..#|#..#", "###|.#.|.#.|.#.|###",
        "...#|...#|...#|#..#|####", "#..#|#.#.|##..|#.#.|#..#", "#...|#...|#...|#...|####",
        "#...#|##.##|#.#.#|#...#|#...#", "#...#|##..#|#.#.#|#..##|#...#", "####|#..#|#..#|#..#|####",
        "####|#..#|####|#...|#...", "####.|#..#.|#..#.|####.|...##", "####|#..#|####|#.#.|#..#",
        "####|#...|####|...#|####", "###|.#.|.#.|.#.|.#.", "#..#|#..#|#..#|#..#|####",
        "#...#|#...#|#...#|.#.#.|..#..", "#...#|#...#|#.#.#|##.##|#...#", "#...#|.#.#.|..#..|.#.#.|#...#",
        "#...#|.#.#.|..#..|..#..|..#..", "#####|...#.|..#..|.#...|#####"
    };

    public static void main(String[] args) throws IOException
    {
        write("src/main/resources/font0.dat", 6, 4);
        write("src/main/resources/font1.dat", 4, 3);
    }

    // cell: width of a grid column; gap: space after a letter. Prints the advances of A-Z.
    static void write(String name, int cell, int gap) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(name));
        out.writeInt(1163412803);
        // The model count: the anchor, 26 letters and the wheel.
        out.writeInt(28);
        header(out, 4, 4);
        // Four corners as x, y, z: the origin and points 4 units along each axis, closed by the
        // four triangles below.
        int[] anchor = { 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 4 };
        for (int i = 0; i < anchor.length; i++)
        {
            out.writeShort(anchor[i]);
        }
        int[] anchorFaces = { 0, 2, 1, 0, 1, 3, 0, 3, 2, 1, 2, 3 };
        for (int i = 0; i < anchorFaces.length; i++)
        {
            out.writeByte(anchorFaces[i]);
        }
        StringBuffer widths = new StringBuffer("0");
        for (int g = 0; g < 26; g++)
        {
            String[] rows = GLYPHS[g].split("\\|");
            // The advance is the grid width in cells times cell, plus gap: A is four cells wide,
            // so it gives 28 in font0 and 19 in font1.
            widths.append(", ").append(rows[0].length() * cell + gap);
            // each row's runs of cells, merged with the same run of the rows below
            StringBuffer rects = new StringBuffer();
            for (int r = 0; r < 5; r++)
            {
                for (int c = 0; c < rows[r].length(); c++)
                {
                    if (rows[r].charAt(c) != '#' || (c > 0 && rows[r].charAt(c - 1) == '#'))
                    {
                        continue;
                    }
                    int end = c;
                    while (end < rows[r].length() && rows[r].charAt(end) == '#')
                    {
                        end++;
                    }
                    // A run that the row above has exactly is already inside a rectangle begun
                    // there.
                    if (r > 0 && startsRun(rows[r - 1], c, end))
                    {
                        continue;
                    }
                    int bottom = r;
                    while (bottom < 4 && startsRun(rows[bottom + 1], c, end))
                    {
                        bottom++;
                    }
                    // Four chars per rectangle: first column, the column after its last, top row,
                    // bottom row. H gives five: two upper posts, the bar, and two lower posts.
                    rects.append((char)c).append((char)end).append((char)r).append((char)bottom);
                }
            }
            int count = rects.length() / 4;
            header(out, count * 8, count * 10);
            for (int k = 0; k < count; k++)
            {
                int x0 = 1 + rects.charAt(k * 4) * cell;
                int x1 = 1 + rects.charAt(k * 4 + 1) * cell;
                // Rows count down from the top, 6 units each, so rows 0 to 4 span y 1 to 31; with
                // cell 6, columns 0 to 4 span x 1 to 25.
                int y1 = 1 + (5 - rects.charAt(k * 4 + 2)) * 6;
                int y0 = 1 + (4 - rects.charAt(k * 4 + 3)) * 6;
                int[] outline = { x0, y0, x1, y0, x1, y1, x0, y1, 0, 0 };
                for (int i = 0; i < outline.length; i += 2)
                {
                    out.writeShort(outline[i]);
                    out.writeByte(outline[i + 1]);
                }
            }
            for (int k = 0; k < count; k++)
            {
                int v = k * 8;
                // Ten triangles per box: two for the front quad v to v+3, and two for each side
                // joining front corner i to corner i+4; the back stays open.
                faces(out, v, v + 2, v + 1);
                faces(out, v, v + 3, v + 2);
                for (int i = 0; i < 4; i++)
                {
                    int p = v + i;
                    int q = v + (i + 1) % 4;
                    faces(out, p, q, q + 4);
                    faces(out, p, q + 4, p + 4);
                }
            }
        }
        // the wheel: an eight-sided prism along z, its sides facing 0, 45, ... 315 degrees
        header(out, 16, 28);
        // Corners lie at 22.5 + 45j degrees on this radius, so each flat side is 37.5 from the
        // axis.
        double corner = 37.5 / Math.cos(Math.toRadians(22.5));
        for (int end = 0; end < 2; end++)
        {
            for (int j = 0; j < 8; j++)
            {
                double a = Math.toRadians(22.5 + 45 * j);
                out.writeShort((int)Math.round(corner * Math.cos(a)));
                out.writeShort((int)Math.round(corner * Math.sin(a)));
                out.writeShort(end * 75);
            }
        }
        for (int k = 0; k < 8; k++)
        {
            // Side k joins corners k-1 and k, with corner 7 standing in for k-1 when k is 0, so
            // side 0 faces 0 degrees.
            int a = (k + 7) % 8;
            faces(out, a, k, k + 8);
            faces(out, a, k + 8, a + 8);
        }
        for (int i = 1; i < 7; i++)
        {
            faces(out, 0, i + 1, i);
            faces(out, 8, 8 + i, 9 + i);
        }
        out.close();
        System.out.println(name + ": " + widths);
    }

    static boolean startsRun(String row, int start, int end)
    {
        // True when the row has # over exactly start to end and none just outside it, so a run
        // inside a wider one never merges.
        return row.length() >= end && row.substring(start, end).indexOf('.') < 0
                && (start == 0 || row.charAt(start - 1) != '#') && (end == row.length() || row.charAt(end) != '#');
    }

    static void header(DataOutputStream out, int vertices, int faces) throws IOException
    {
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(vertices + 1478);
        out.writeInt(faces + 1476);
    }

    static void faces(DataOutputStream out, int a, int b, int c) throws IOException
    {
        out.writeByte(a);
        out.writeByte(b);
        out.writeByte(c);
    }
}
