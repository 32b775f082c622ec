/*
 * Describes one print order line: the Photo to print, the product id, quantity, image pixel size,
 * crop fractions and colour settings. An enhanced photo can replace the current one while the
 * previous photo is kept for restoreOriginalPhoto. isResolutionOk checks the full image and then
 * the cropped area against the product found through PrintProduct, and addError collects messages
 * into one string. The Thumbable methods delegate to the photo, and the model methods return fixed
 * empty values.
 */
package com.quarera.common.datamodel;

import com.quarera.common.enums.APP;
import com.quarera.common.enums.COLOR_MATRIX;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;

import java.io.Serializable;
import java.util.List;

public class PrintItem implements Serializable, Thumbable{

	private static final long serialVersionUID = 8003838125779937549L;
	private String productId;
	private Photo photo;
	private Number width;
	private Number height;
	/**
	 * Four fractions in the order left, top, right, bottom; isResolutionOk multiplies them by the
	 * image width and height.
	 */
	private float[] cropInfo;
	private Number quantity;
	private String url;
	private APP app;
	private String errors;
	private COLOR_MATRIX colorMatrix;
	private Integer brightness;
	private Integer saturation;
	private Integer contrast;
	private String finish;
	/**
	 * Non-null only while an enhanced photo is in place.
	 */
	private Photo originalPhoto;
	
	PrintItem(){
	}
	
	public PrintItem(Photo photo, String handyPrintProductId, int quantity) {
		this.photo = photo;
		// The app is read once here, so a later setPhoto does not change it.
		this.app = photo.getApp();
		this.productId = handyPrintProductId;
		this.quantity = quantity;
	}

	@Override
	public PrintItem clone() {
		// The clone refers to the same Photo and the same crop array; finish, errors and
		// originalPhoto are not carried over.
		final PrintItem item = new PrintItem(photo, productId, quantity.intValue());
		item.setUrl(url);
		item.width = width;
		item.height = height;
		item.setCropInfo(cropInfo);
		item.setColorMatrix(colorMatrix);
		item.setBrightness(brightness);
		item.setContrast(contrast);
		item.setSaturation(saturation);
		return item;
	}
	
	public String getProductId() {
		return productId;
	}

	public void setProductId(PrintProduct product) {
		// Drop the crop when the new product has a different aspect ratio
		if(cropInfo!=null && productId != null){
			if(!productId.equals(product.getId())) {
				final PrintProduct current = PrintProduct.getFromId(product.getCountry(), product.getOS(), product.getPackageName(), productId);
				if(current.getMin()/current.getMax() != product.getMin()/product.getMax()) {
					cropInfo = null;
				}
			}
		}
		this.productId = product.getId();
	}
	
	public int getQuantity() {
		// quantity must be set, which the public constructor does.
		return quantity.intValue();
	}
	
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public void setEnhancedPhoto(Photo enhancedPhoto) {
		// A second call moves the first enhanced photo into originalPhoto, so only one step can be
		// undone.
		this.originalPhoto = this.photo;
		this.photo = enhancedPhoto;
	}
	
	public void restoreOriginalPhoto(){
		// Without a prior setEnhancedPhoto, this leaves photo null.
		this.photo = this.originalPhoto;
		this.originalPhoto = null;
	}
	
	public boolean isOriginal(){
		return originalPhoto == null;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Requires the same product id and quantity, then either photos equal by Photo.equals or
		// the same non-null URL; otherwise only the same instance is equal.
		if (obj instanceof PrintItem) {
			final PrintItem printItem = (PrintItem) obj;
			if(!printItem.productId.equals(productId)){
				return false;
			}
			if(!printItem.quantity.equals(quantity)){
				return false;
			}
			if(printItem.photo.equals(photo)){
				return true;
			}
			if(url!=null && url.equals(printItem.url)){
				return true;
			}
		}
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		// Uses only the product id and quantity, which every equal pair shares, so equal items
		// hash alike.
		return 0 + (productId == null ? 0 : productId.hashCode()) + quantity.intValue();
	}
	
	@Override
	public String toString() {
		return photo+" : "+quantity+" : "+productId+" : "+url;
	}

	public int getWidth() {
		// 0 when unset, which makes isResolutionOk skip the check.
		return width == null ? 0 : width.intValue();
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height == null ? 0 : height.intValue();
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public float[] getCropInfo() {
		return cropInfo;
	}

	public void setCropInfo(String productId, float left, float top, float right, float  bottom){
		setCropInfo(productId, new float[]{left,  top, right, bottom} );
	}
	
	/**
	 * Replaces the product id directly, without the aspect-ratio check in setProductId.
	 */
	public void setCropInfo(String productId, float[] cropInfo) {
		this.productId = productId;
		this.cropInfo = cropInfo;
	}

	public void setCropInfo(float[] cropInfo) {
		this.cropInfo = cropInfo;
	}

	@Override
	public String getThumbTitle() {
		return photo.getThumbTitle();
	}

	@Override
	public String getDirectUrl(int width, int height) {
		return photo.getDirectUrl(width, height);
	}

	@Override
	public String getId() {
		return photo.getId();
	}

	@Override
	public List<String> getIds() {
		return photo.getIds();
	}

	@Override
	public boolean isUpdated() {
		return false;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	@Override
	public boolean isPersisted() {
		return false;
	}

	@Override
	public void setId(String id) {}

	@Override
	public void copy(Model model) {}

	@Override
	public <T> T getField(Enum<?> field) {
		return null;
	}

	@Override
	public String getFullAppId() {
		return null;
	}

	public int isResolutionOk(COUNTRY country, String os, String packageName) {
		// Returns 0 when the size is fine or unknown, 1 when the whole image is too small, and 2
		// when the whole image passes but the crop does not. A 3000x2000 image with crop 0.1, 0,
		// 0.6, 1 is checked again as 1500x2000.
		if(getWidth()>0){
			final PrintProduct product = PrintProduct.getFromId(country, os, packageName, productId);
			if(!product.isResolutionTooLow(getWidth(), getHeight())){
				if(cropInfo!=null){
					final int width = (int) (getWidth() * (cropInfo[2]-cropInfo[0]));
					final int height = (int) (getHeight() * (cropInfo[3]-cropInfo[1]));
					return product.isResolutionTooLow(width, height) ? 2 : 0;
				}
			}
			else {
				return 1;
			}
		}
		return 0;
	}
	
	
	public void addError(String error){
		if(errors==null){
			errors = error;
		}
		else {
			// A line of # characters separates successive messages.
			errors += "\n###################\n"+error;
		}
	}

	public APP getApp() {
		// LOCAL when no app was taken from the photo.
		return app == null ? APP.LOCAL : app;
	}

	public String getErrors() {
		return errors;
	}

	public String getFinish() {
		return finish;
	}

	public void setFinish(String finish) {
		this.finish = finish;
	}

	public COLOR_MATRIX getColorMatrix() {
		return colorMatrix;
	}

	public void setColorMatrix(COLOR_MATRIX colorMatrix) {
		this.colorMatrix = colorMatrix;
	}

	public Integer getBrightness() {
		return brightness;
	}

	public void setBrightness(Integer brightness) {
		this.brightness = brightness;
	}

	public Integer getSaturation() {
		return saturation;
	}

	public void setSaturation(Integer saturation) {
		this.saturation = saturation;
	}

	public Integer getContrast() {
		return contrast;
	}

	public void setContrast(Integer contrast) {
		this.contrast = contrast;
	}
}
