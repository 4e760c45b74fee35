// Slide transition: the second frame pushes the first out to the left.
void main(){
float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;
vec2 uv=hlf_texcoord;
gl_FragColor=uv.x>1.0-t?texture2D(hl_images[1],vec2(uv.x+t-1.0,uv.y)):texture2D(hl_images[0],vec2(uv.x+t,uv.y));
}
