/*
 * A multi-line text field that draws horizontal ruled lines, one per text row, across the whole
 * visible height, then lets the normal EditText drawing put the text on top of them.
 */
package com.syvobex.express.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {  
	private float leftPadding;
	private Paint linePaint ; 
	private int backgroundColor;

	public LineEditText(Context context, AttributeSet attrs) {  
	    super(context, attrs);  
	    linePaint  = new Paint();
	    // Removes the default background drawable so the ruled lines drawn in onDraw are not
	    // covered by it.
	    setBackgroundDrawable(null);
    } 

	@Override 
	protected void onDraw(Canvas canvas) {  
	    canvas.drawColor(backgroundColor);
	    int lineCount = getLineCount();  
	    int height = getHeight();  
	    int lineHeight = getLineHeight();
	    // One extra row covers the partial row at the bottom; for example, a height of 300 with a
	    // line height of 40 gives 7 + 1 = 8 lines, even when the text has fewer lines.
	    int lines = height/lineHeight+1;  
	    if(lineCount < lines){ 
	    	lineCount = lines;  
	    } 
	    int paddingTop = getCompoundPaddingTop(); 
	    for(int i=0; i<lineCount; i++){
	    	// The offset advances before each line is drawn, so line i sits at the bottom edge of
	    	// text row i, starting below the top compound padding.
	    	paddingTop += lineHeight;
	    	canvas.drawLine(0, paddingTop, getRight(), paddingTop, linePaint);  
	    }  
	    // The save and restore pair keeps any canvas changes made by the text drawing from leaking
	    // past this call.
	    canvas.save();
	    //左侧留出 leftPadding + 10 的内边距
	    this.setPadding((int)leftPadding+10, 0, 0, 0); 
	    super.onDraw(canvas);  
	    canvas.restore();
	}  
}
