package de.javagl.obj;

/**
 * Interface describing a mutable MTL (material definition) file 
 */
public interface Mtl
{
    /**
     * Returns the name of this material
     * 
     * @return The name of this material
     */
    String getName();

    /**
     * Returns the ambient color.
     *
     * @return The ambient color
     */
    FloatTuple getKa();

    /**
     * Set the ambient color.
     * 
     * @param red The red component of the color
     * @param green The green component of the color
     * @param blue The blue component of the color
     */
    void setKa(float red, float green, float blue);

    /**
     * Returns the specular color.
     * 
     * @return The specular color
     */
    FloatTuple getKs();

    /**
     * Set the specular color.
     * 
     * @param red The red component of the color
     * @param green The green component of the color
     * @param blue The blue component of the color
     */
    void setKs(float red, float green, float blue);
    
    /**
     * Returns the diffuse color.
     * 
     * @return The diffuse color
     */
    FloatTuple getKd();

    /**
     * Set the diffuse color.
     * 
     * @param red The red component of the color
     * @param green The green component of the color
     * @param blue The blue component of the color
     */
    void setKd(float red, float green, float blue);
    
    /**
     * Returns the name of a file containing a texture map image 
     * for the diffuse color.
     * 
     * @return The diffuse texture map file name.
     */
    String getMapKd();
    
    /**
     * Sets the file name of the diffuse texture map image.
     * 
     * @param mapKd The diffuse map file name
     */
    void setMapKd(String mapKd);

    /**
     * Returns the specular exponent.
     * 
     * @return The specular exponent
     */
    float getNs();

    /**
     * Set the specular exponent.
     * 
     * @param ns The specular exponent
     */
    void setNs(float ns);
    
    /**
     * Returns the opacity.
     * 
     * @return The opacity
     */
    float getD();

    /**
     * Set the opacity.
     * 
     * @param d The opacity
     */
    void setD(float d);
}
