/*
 * Builds JavaFX scene nodes from two kinds of files and returns them in a NodeList that carries
 * the caller's shift and rotation properties. For OBJ input, buildFromOBJ reads the model and
 * makes it renderable. It then loads each referenced MTL file from the model's directory, splits
 * the faces by material, and turns each group into one MeshView through sendToRenderer. For point
 * files, buildFromPLYCSV turns each nine-field line into a small yellow Box, then drops random
 * boxes until at most MAX_NODE_INLIST remain. Both paths take their base Phong material from
 * make3DMaterial.
 */
package com.garribex.OBJLib;

import de.javagl.obj.FloatTuple;
import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.Mtls;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjSplitting;
import de.javagl.obj.ObjUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.beans.property.DoubleProperty;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;

public class MeshViewBuilder
{
    private static final double MATERIAL_SPECULAR_POWER = 10;

    /**
     * Upper bound on the boxes kept by buildFromPLYCSV; any beyond it are removed at random.
     */
    private static final int MAX_NODE_INLIST = 15000;

    public static NodeList buildFromOBJ(File file, boolean textured, DoubleProperty shiftX, DoubleProperty shiftY, DoubleProperty shiftZ, DoubleProperty rotZ) throws IOException
    {
        NodeList meshViews = new NodeList(shiftX, shiftY, shiftZ, rotZ);
        Obj originalObj;
        try (FileInputStream objInputStream = new FileInputStream(file))
        {
            originalObj = ObjReader.read(objInputStream);
        }

        // sendToRenderer reads faces three indices at a time and uses one index for both point and
        // texture coordinate, so it is given this converted Obj rather than the one read from the
        // file.
        Obj obj = ObjUtils.convertToRenderable(originalObj);

        List<Mtl> allMtls = new ArrayList<Mtl>();
        for (String mtlFileName : obj.getMtlFileNames()) 
        {
            // MTL names resolve against the OBJ file's directory with every "./" removed, so
            // "./mat.mtl" opens "mat.mtl" there; a missing file ends the whole call with an
            // IOException.
            try (InputStream mtlInputStream = new FileInputStream(file.getParent() + File.separator + mtlFileName.replace("./", "")))
            {
                List<Mtl> mtls = MtlReader.read(mtlInputStream);
                allMtls.addAll(mtls);
            }
        }

        Map<String, Obj> materialGroups = ObjSplitting.splitByMaterialGroups(obj);
        for (Map.Entry<String, Obj> entry : materialGroups.entrySet()) 
        {
            String materialName = entry.getKey();
            Obj materialGroup = entry.getValue();
            // A group whose material no loaded MTL file defines still gets a mesh, built with a
            // newly created material of that name.
            Mtl mtl = findMtlForName(allMtls, materialName);
            meshViews.getMeshViews().add(sendToRenderer(mtl, materialGroup, file.getParent(), textured));
        }

        return meshViews;
    }

    private static MeshView sendToRenderer(Mtl mtl, Obj obj, String parentDir, boolean textured) 
    {
        // Material colors
        FloatTuple diffuseColor = mtl.getKd();

        FloatTuple specularColor = mtl.getKs();
        IntBuffer indices = ObjData.getFaceVertexIndices(obj);
        FloatBuffer vertices = ObjData.getVertices(obj);
        FloatBuffer texCoords = ObjData.getTexCoords(obj, 2);
        FloatBuffer normals = ObjData.getNormals(obj);

        System.out.println("Rendering an object with " + indices.capacity() / 3 + " triangles with " + mtl.getName() + ", having diffuse color " + diffuseColor);

        float[] verticesArray = new float[vertices.capacity()];
        vertices.get(verticesArray);

        float[] texCoordsArray = new float[texCoords.capacity()];
        texCoords.get(texCoordsArray);

        // Negates every z coordinate (array slots 2, 5, 8, ...), mirroring the model along z while
        // the face order stays as read; culling is turned off below, so the flipped winding hides
        // no faces.
        for (int i = 2; i < vertices.capacity(); i = i + 3) 
        {
            verticesArray[i] = -verticesArray[i];
        }

        // POINT_TEXCOORD faces hold a point index and a texture index per vertex, so two triangles
        // with 6 indices need 12 ints.
        int[] indiceArray = new int[indices.capacity() * 2];
        // An empty texture coordinate array means the object has no texture coordinates
        boolean noTexture = texCoordsArray.length == 0;

        for (int i = 0; i < indices.capacity(); i++) 
        {
            indiceArray[i * 2] = indices.get(i);
            // Without texture coordinates every vertex uses texture index 0, the single (0, 0)
            // pair added below; otherwise the point index doubles as the texture index.
            indiceArray[i * 2 + 1] = noTexture ? 0 : indices.get(i);
        }

        TriangleMesh mesh = new  TriangleMesh();

        mesh.setVertexFormat(VertexFormat.POINT_TEXCOORD);
        mesh.getPoints().addAll(verticesArray);

        // Flips v to 1 - v, so v = 0.25 becomes 0.75, turning OBJ's bottom-origin texture
        // coordinates into JavaFX's top-origin ones.
        for (int i = 0; i < texCoords.capacity() / 2; i++) 
        {
            texCoordsArray[i*2+1] = (float) (1.0 - texCoordsArray[i*2+1]);
        }

        // The face array above refers to texture index 0 even without texture data, so at least
        // one pair must exist.
        if (noTexture) 
            mesh.getTexCoords().addAll(new float[] {0, 0});
        else
            mesh.getTexCoords().addAll(texCoordsArray);

        mesh.getFaces().addAll(indiceArray);
        // Opaque white base with light-blue highlights; the textured branch loads the MTL's
        // diffuse map path relative to the OBJ directory.
        PhongMaterial material = make3DMaterial(Color.WHITE, 1.0);

        if (textured) 
        {
            Image image = new Image("file:" + parentDir + File.separator + mtl.getMapKd());
            material.setDiffuseMap(image);
        } 
        else 
        {
            material.setDiffuseColor(Color.GREY);
        }

        MeshView meshView = new MeshView(mesh);
        meshView.setMaterial(material);
        // The shared ID lets callers look these nodes up, and mouse transparency lets picks pass
        // through to nodes behind.
        meshView.setId("OBJOVERLAY");
        meshView.setMouseTransparent(true);
        meshView.setCullFace(CullFace.NONE);
        meshView.setDrawMode(DrawMode.FILL);
        return meshView;
    }

    /**
     * Uses opacity as the alpha of the given color, so (WHITE, 1.0) gives opaque white, and adds
     * fixed light-blue highlights of power 10.
     */
    private static PhongMaterial make3DMaterial(Color color, double opacity)
    {
        PhongMaterial material = new PhongMaterial(Color.color(color.getRed(), color.getGreen(), color.getBlue(), opacity));
        material.setSpecularPower(MATERIAL_SPECULAR_POWER);
        material.setSpecularColor(Color.LIGHTBLUE);
        return material;
    }

    /**
     * Linear, case-sensitive search by name; when several MTL files define the same name, the
     * first one loaded wins.
     */
    private static Mtl findMtlForName(Iterable<? extends Mtl> mtls, String name) 
    {
        for (Mtl mtl : mtls) 
        {
            if (mtl.getName().equals(name)) 
                return mtl;
        }

        // a material that no loaded material file defines gets the default one
        return Mtls.create(name);
    }

    /**
     * Reads lines until end of file, an empty line, or a line whose first character has code 26.
     */
    public static NodeList buildFromPLYCSV(File plycsvFileName, boolean textured, DoubleProperty shiftX, DoubleProperty shiftY, DoubleProperty shiftZ, DoubleProperty rotZ) throws FileNotFoundException 
    {
        NodeList meshViews = new NodeList(shiftX, shiftY, shiftZ, rotZ);
        String strLine;
        int numberPoint = 0;
        StringBuilder strBuff;

        // A missing file lands in this catch as well, since FileNotFoundException is an
        // IOException, and yields an empty list; any other read error keeps the boxes built so
        // far.
        try (final BufferedReader in = new BufferedReader(new FileReader(plycsvFileName.getPath())))
        {

            String[] strTab = new String[20];
            strLine = in.readLine();
            strBuff = strLine == null ? null : new StringBuilder(strLine);

            // Loop through all points
            while (strBuff != null && strBuff.length() > 0 && strBuff.charAt(0) != 26)
            {
                // Splits on single spaces, so doubled spaces add empty fields and change the
                // count; a non-numeric first three fields throws NumberFormatException out of the
                // method.
                strTab = strBuff.toString().split(" ");

                if (strTab.length == 9)
                    meshViews.getMeshViews().add(buildCubeMeshFromPoint(Double.parseDouble(strTab[0]), Double.parseDouble(strTab[1]), Double.parseDouble(strTab[2])));

                strLine = in.readLine();

                if (strLine == null)
                    strBuff = null;
                else 
                    strBuff = new StringBuilder(strLine);
            }
        }       
        catch (IOException e) 
        {
            e.printStackTrace();
        }

        // Limit the measurements shown
        if (meshViews.getMeshViews().size() > MAX_NODE_INLIST)
        {
            Random rand = new Random();
            int excessCount = meshViews.getMeshViews().size() - MAX_NODE_INLIST;

            // Each pass removes one random index from the shrinking list, so 15003 boxes take 3
            // removals and leave 15000.
            for (int i = 0; i < excessCount; i++) 
            {
                meshViews.getMeshViews().remove(rand.nextInt(meshViews.getMeshViews().size()));
            }
        }

        return meshViews;
    }

    private static Box buildCubeMeshFromPoint(double x, double y, double z) 
    {
        //    Display a box for each point
        Box box;
        box = new Box();
        box.setDepth(0.2);
        box.setHeight(0.2);
        box.setWidth(0.2);
        // Remaps axes: file y becomes scene X, negated file x becomes scene Y, and z stays, so
        // point (1, 2, 3) is placed at (2, -1, 3).
        box.setTranslateX(y);
        box.setTranslateY(-x);
        box.setTranslateZ(z);
        PhongMaterial material = make3DMaterial(Color.WHITE, 1.0);

        material.setDiffuseColor(Color.YELLOW);

        box.setMaterial(material);
        box.setId("CSVOVERLAY");
        box.setMouseTransparent(true);
        box.setCullFace(CullFace.NONE);
        box.setDrawMode(DrawMode.FILL);
        return box;
    }
}
