package com.garribex.cavelib.carto;

import java.net.MalformedURLException;
import java.nio.file.Paths;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.transform.Rotate;

/**
 * Rectangle overlay which also rotates the underlying image by an angle.
 *
 */
public class OverlayRectangle extends FixedRectangle {
    //----------------------------------------------- Attributes
    // This attribute is the angle by which the rectangle is rotated around its top-left corner
    // Rotation shall be clockwise and in Degrees
    private double rotationAngle;
    // Human readable designation, displayed in OverlaysLayer
    private String designation;
    //The file system path to the overlay's image 
    private String imagePath;
    //The base file name for the on-disk stored image
    private String imageName;
    // An internal image reference to construct an image view
    private Image image;
    // Actual image view
    private ImageView imageView;


    //---------------------------------------- Constructors        
    /**
     * Constructor creating empty OverlayRectangle
     */
    public OverlayRectangle() {
        super();
        this.type = ElementType.OVERLAY;
        image = null;
    }

    /**
     * Constructor with designation and imageName.
     *
     * @param name used as designation and image name
     * @param imagePath file system path to the image
     */
    public OverlayRectangle(String name, String imagePath) {
        super();
        setDesignation(name);
        setImageName(name);
        this.type = ElementType.OVERLAY;
        this.style = Styles.OVERLAY;
        setImagePath(imagePath);
        image = null;
    }    
    
    /**
     * Constructor making a deep copy of OverlayRectangle
     */
    public OverlayRectangle(OverlayRectangle element) {
        super(element);
        this.setDesignation(element.designation);
        this.setImageName(element.imageName);
        this.type = ElementType.OVERLAY;
        this.style = Styles.OVERLAY;
        setImagePath(element.getImagePath());
        image = null;
        setRotationAngle(element.getRotationAngle());
        setLayer(element.getLayer());
    }

    //--------------------------------------------- Getters and Setters    
    public double getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }


    //-------------------------------------------- Methods
    
    @Override
    public Node buildNode(double displayScale, boolean relativeMode,  double pageFactor) {
        
        double minX = Math.min(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX());
        double maxX = Math.max(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX());
        double minY = Math.min(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY());
        double maxY = Math.max(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY());


        if (image == null) {
            try {
                image = new Image(Paths.get(getImagePath()).toUri().toURL().toString());
                // a missing or unreadable file gives an errored image, not an exception
                if (image.isError())
                    image = new Image(this.getClass().getResourceAsStream("/com/garribex/ariane/fxml/images/empty.png"));
            } catch (MalformedURLException ex) {
                image = new Image(this.getClass().getResourceAsStream("/com/garribex/ariane/fxml/images/empty.png"));
            }
        }

        if (imageView == null) {
            imageView = new ImageView();
            imageView.setImage(image);
            imageView.setId(ElementType.CARTOELEMENT.name()+ElementType.OVERLAY.name());
            imageView.setUserData(this);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
        }
        
        imageView.setX(minX);
        imageView.setY(minY); 
        imageView.setFitWidth(maxX - minX);
        imageView.setFitHeight(maxY - minY);
        imageView.getTransforms().clear();
        imageView.getTransforms().add(new Rotate(-rotationAngle, minX, minY)); 
        imageView.setOpacity(style.getOpacity()/100.);
        setMainNode(imageView);
        return imageView;
    }


    @Override
    public void updateMainNode() {
        ImageView node = (ImageView) getMainNode();
        if (image == null) { return; }

        double minX = Math.min(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX());
        double maxX = Math.max(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX());
        double minY = Math.min(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY());
        double maxY = Math.max(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY());
        
        node.setX(minX);
        node.setY(minY); 
        node.setFitWidth(maxX - minX);
        node.setFitHeight(maxY - minY);
        node.getTransforms().clear();
        node.getTransforms().add(new Rotate(-rotationAngle, minX, minY)); 
        node.setOpacity(style.getOpacity()/100.);
    }
    
  
}
