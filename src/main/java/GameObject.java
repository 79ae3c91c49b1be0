/**
 * A sprite placed in the world with a bounding box; draw culls it against the camera rectangle and
 * draws its frame at camera-relative screen coordinates.
 */
public class GameObject extends GameBase {
    public short boundLeft;
    public short boundRight;
    public short boundTop;
    public short boundBottom;
    public short posX;
    public short posY;
    public short frameIndex;
    public int drawOrder;

    public GameObject(short left, short right, short top, short bottom, short x, short y, short frame, int z) {
        this.boundLeft = left;
        this.boundRight = right;
        this.boundTop = top;
        this.boundBottom = bottom;
        this.posX = x;
        this.posY = y;
        this.frameIndex = frame;
        this.drawOrder = z;
    }

    public void draw() {
        if (drawEnabled) {
            // Draws only when the bounding box touches the area from cameraX,cameraY to
            // cameraX+screenWidth,cameraY+screenHeight; edges that merely touch still count.
            if (this.boundLeft <= cameraX + screenWidth) {
                if (this.boundTop <= cameraY + screenHeight) {
                    if (this.boundRight >= cameraX) {
                        if (this.boundBottom >= cameraY) {
                            drawSprite(false, this.frameIndex, this.posX - cameraX, this.posY - cameraY);
                        }
                    }
                }
            }
        }
    }
}
